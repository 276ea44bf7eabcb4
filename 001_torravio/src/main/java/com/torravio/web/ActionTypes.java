/*
 * Named actions a request can carry, as plain enum constants.
 */
package com.torravio.web;

public enum ActionTypes {

    QUERY,
    SAVE,
    NEXT,
    PREV,
    COPY,
    REP

}
