package com.torravio.exception;

import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * This class handle the system exceptions to show their messages;
 *
 *
 */
public class ExceptionHandler {

    private Throwable exception;
    private String language = "es";
    private Logger log = TorravioLogger.getLogger();

    /**
     * Class constructor
     *
     * @param pException Captured Exception
     * @param pLanguage Language for the message
     *     (if it is null the default language, "es", will be used)
     */
    public ExceptionHandler(Throwable pException, String pLanguage) {

        exception = pException;
        exception.printStackTrace();

        if (pLanguage != null) {

            language = pLanguage.toLowerCase();
        }
    }

    /**
     * Get the error code for the current exception
     *
     * @return The code for the current exception or the exception class name
     *  if it is not a TorravioException
     */
    public String getCode() {

        String code = exception.getClass().getName();

        if (exception instanceof TorravioException) {

            code = ((TorravioException) exception).getCode();
        }

        return code;
    }

    /**
     * Return the Exception Manager for this excepcion type
     *
     * @return The manager instance or null
     */
    private ExceptionManager getExceptionManager() {

        try {

            Exceptions exceptions = Exceptions.getInstance();
            String className = exceptions.getValue(exception.getClass()
                                                               .getName());

            return (ExceptionManager) Class.forName(className).newInstance();
        } catch (Exception e) {

            log.warn("Al obtener el Exception manager " +
                 exception.getClass().getName());

            return null;
        }
    }

    /**
     * Return the StackTrace for the current Exception
     * @return The stack trace as text or null if it can not be written
     */
    public String getStackTrace() {
    	try {
    		StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw);
    		exception.printStackTrace(pw);
    		
    		String data = sw.toString();
    		pw.close();
    		return data;
    	} catch (Exception e) {
    		return null;
    	}
    }
    /**
     * Get the technical message for the exception
     *
     * @return The technical description of the error
     */
    public String getTechnicalMessage() {

        String message = exception.getMessage();
        StackTraceElement[] stack = exception.getStackTrace();

        for (StackTraceElement element : stack) {

            if (element.getClassName().indexOf("com.torravio") > -1) {

                message += (" " + element.getClassName() + " : " +
                element.getLineNumber());

                break;
            }
        }

        return message;
    }

    /**
     * Get the user friendly message for the current exception
     *
     * @return The user friendly cause of the current error
     */
    public String getUserMessage() {

        String message = exception.getMessage();

        Locale locale = new java.util.Locale(language,
                Locale.getDefault().getCountry(), getVariant());

        if (exception instanceof TorravioException) {

            message = ((TorravioException) exception).getMessage(locale);
        }

        else {

            ExceptionManager man = getExceptionManager();

            if (man == null) {

                try {

                    ResourceBundle bdl = ResourceBundle.getBundle(
                             "userMessages", locale);

                    message = bdl.getString(exception.getClass().getName());
                } catch (MissingResourceException e) {

                    message = exception.getMessage();
                }
            } else {

                man.setLocale(locale);
                message = man.getUserMessage(exception);
            }
        }

        return message;
    }

    /**
     * Builds the locale variant from the leading non-digit characters of the
     * error code
     */
    private String getVariant() {

        String code = "";

        for (int i = 0; (i < getCode().length()) &&
                !Character.isDigit(getCode().charAt(i)); i++) {

            code += getCode().charAt(i);
        }

        return code;
    }
}
