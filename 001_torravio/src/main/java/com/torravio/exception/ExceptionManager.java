package com.torravio.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Abstract class to implement for return the user message and the
 * exception code
 *
 *
 */
public abstract class ExceptionManager {

    private ResourceBundle messages;
    private Locale locale;

    public void setLocale(Locale pLocale) {

        locale = pLocale;
        messages = ResourceBundle.getBundle("userMessages", locale);
    }

    /**
     * Abstract method that return a user friendly message for the exception
     *
     * @param pException Exception which message is requested
     * @return The user friendly message
     */
    public abstract String getUserMessage(Throwable pException);

    /**
     * Return the error code for the exception
     *
     * @param pException Exception which code is requested
     * @return The error code for the requested exception
     *
     */
    public abstract String getCode(Throwable pException);

    /**
     * Return the internationalized message acording with the current locale
     *
     * @param pKey key to seek in the properties file
     * @return The internationalized message or null if there is and error
     */
    protected String getMessage(String pKey) {

        try {

            return messages.getString(pKey);
        } catch (Throwable e) {

            return null;
        }
    }

    /**
     * Return the internationalized message and format the message with the
     * parameters specified in the list
     *
     * @param pKey key to seek in the properties file
     * @param pParameters message parameters
     * @return The internationalized message or null if there is and error
     */
    protected String getMessage(String pKey, Object... pParameters) {

        String msg;

        try {

            msg = getMessage(pKey);

            return MessageFormat.format(msg, pParameters);
        } catch (Throwable e) {

            return null;
        }
    }
}
