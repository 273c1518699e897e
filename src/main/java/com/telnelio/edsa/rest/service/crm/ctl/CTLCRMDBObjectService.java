package com.telnelio.edsa.rest.service.crm.ctl;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.rest.resource.EDSACommandObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * The Class CTLCRMDBObjectService.
 */
public abstract class CTLCRMDBObjectService {

    /** The logger. */
    private final Logger logger = Logger.getLogger(CTLCRMDBObjectService.class.getName());

    /**
     * The Interface OracleErrors.
     */
    interface OracleErrors {

        /** The invalid datatype. */
        int invalidDataType = 902;

        /** The invalid idenytfier. */
        int invalidIdentyfier = 904;

        /** The missing right parentheses. */
        int missingRightParenthesis = 907;

        /** The invalid character. */
        int invalidCharacter = 911;

        /** The invalid relational operator. */
        int invalidRelationalOperator = 920;

        /** The invalid from keyword. */
        int invalidFromKeyword = 923;

        /** The expected date got number. */
        int expectedDateGotNumber = 932;

        /** The command not properly ended. */
        int commandNotPropperlyEnded = 933;

        /** The missing expression. */
        int missingExpression = 936;

        /** The dat format picture ends before converting entire input string. */
        int datFormatPictureEndsBeforeConvertingEntireInputString = 1830;

        /** The input value not long enough for date format. */
        int inputValueNotLongEnoughForDateFormat = 1840;

        /** The year must be between. */
        int yearMustBeBetween = 1841;

        /** The not a valid month. */
        int notAValidMonth = 1843;

        /** The outer join not allowed. */
        int outerJoinNotAllowed = 1719;

        /** The invalid number. */
        int invalidNumber = 1722;

        /** The missing double quote in identifier. */
        int missingDoubleQuoteInIdentifier = 1740;

        /** The day of month must be between and last day of month. */
        int dayOfMonthMustBeBetweenAndLastDayOfMonth = 1847;

        /** The numeric expected. */
        int numericExpected = 1858;

        /** The quoted string not ended. */
        int quotedStringNotEnded = 1756;

        /** The literal not match with format. */
        int literalNotMatchWithFormat = 1861;
    }

    /**
     * Creates the object.
     * 
     * @param cmdObj
     *            the cmd obj
     * @return the eDSA command object
     * @throws Exception
     *             the exception
     */
    public abstract EDSACommandObject createObject(EDSACommandObject cmdObj)
            throws Exception;

    /**
     * Delete object.
     * 
     * @param cmdObj
     *            the cmd obj
     * @param objId
     *            the obj id
     * @return true, if successful
     * @throws Exception
     *             the exception
     */
    public abstract boolean deleteObject(EDSACommandObject cmdObj, String objId)
            throws Exception;

    /**
     * Gets the objects.
     * 
     * @param cmdObj
     *            the cmd obj
     * @param id
     *            the id
     * @return the objects
     * @throws Exception
     *             the exception
     */
    public abstract EDSACommandObject getObjects(EDSACommandObject cmdObj,
                                                 String id) throws Exception;

    /**
     * Gets the objects.
     * 
     * @param cmdObj
     *            the cmd obj
     * @return the objects
     * @throws Exception
     *             the exception
     */
    public abstract EDSACommandObject getObjects(EDSACommandObject cmdObj)
            throws Exception;

    /**
     * Gets the objects.
     * 
     * @param cmdObj
     *            the cmd obj
     * @param count
     *            the count
     * @param token
     *            the token
     * @return the objects
     * @throws Exception
     *             the exception
     */
    public abstract EDSACommandObject getObjects(EDSACommandObject cmdObj,
                                                 String count, String token) throws Exception;

    /**
     * Gets the objects.
     * 
     * @param cmdObj
     *            the cmd obj
     * @param lastModifiedDate
     *            the last modified date
     * @param count
     *            the count
     * @param token
     *            the token
     * @return the objects
     * @throws Exception
     *             the exception
     */
    public abstract EDSACommandObject getObjects(EDSACommandObject cmdObj,
                                                 String lastModifiedDate, String count, String token)
            throws Exception;

    /**
     * Gets the objects count.
     * 
     * @param cmdObj
     *            the cmd obj
     * @return the objects count
     * @throws Exception
     *             the exception
     */
    public abstract EDSACommandObject getObjectsCount(EDSACommandObject cmdObj)
            throws Exception;

    /**
     * Gets the objects count.
     * 
     * @param cmdObj
     *            the cmd obj
     * @param lastModifiedDate
     *            the last modified date
     * @return the objects count
     * @throws Exception
     *             the exception
     */
    public abstract EDSACommandObject getObjectsCount(EDSACommandObject cmdObj,
                                                      String lastModifiedDate) throws Exception;

    /**
     * Update object.
     * 
     * @param cmdObj
     *            the cmd obj
     * @return the eDSA command object
     * @throws Exception
     *             the exception
     */
    public abstract EDSACommandObject updateObject(EDSACommandObject cmdObj)
            throws Exception;

    /**
     * Process sql exception.
     * 
     * @param sqe
     *            the sq e
     * @return the exception
     * @throws Exception
     *             the exception
     */
    protected final Exception processSQLException(SQLException sqe)
            throws Exception {
        // Logs the full exception, including the driver message, at debug level before it is
        // mapped.
        logger.debug("---Inside processSQLException SQL error: " + sqe);
        Exception edsaEx = null;

        // Codes in this list are treated as bad request input and reported as error 1008. Any
        // other code becomes a 1010 database error that keeps the original exception as cause.
        // This list differs from the overload that takes a connection: here 923 counts as an input
        // error, while 1830, 1840, 1841, 1847 and 1740 fall through to 1010.
        if (sqe.getErrorCode() == OracleErrors.invalidIdentyfier
                || sqe.getErrorCode() == OracleErrors.invalidDataType
                || sqe.getErrorCode() == OracleErrors.expectedDateGotNumber
                || sqe.getErrorCode() == OracleErrors.literalNotMatchWithFormat
                || sqe.getErrorCode() == OracleErrors.notAValidMonth
                || sqe.getErrorCode() == OracleErrors.outerJoinNotAllowed
                || sqe.getErrorCode() == OracleErrors.missingExpression
                || sqe.getErrorCode() == OracleErrors.invalidCharacter
                || sqe.getErrorCode() == OracleErrors.invalidRelationalOperator
                || sqe.getErrorCode() == OracleErrors.invalidNumber
                || sqe.getErrorCode() == OracleErrors.numericExpected
                || sqe.getErrorCode() == OracleErrors.quotedStringNotEnded
                || sqe.getErrorCode() == OracleErrors.missingRightParenthesis
                || sqe.getErrorCode() == OracleErrors.invalidFromKeyword
                || sqe.getErrorCode() == OracleErrors.commandNotPropperlyEnded) {
            String dbError = sqe.getMessage();
            // Only the text between the first and second colon is kept, with every "SQL" in it
            // replaced by "EDSA". For a message "X-1: bad value: col" the result is "1008: Input
            // value is not valid :  bad value", and the last segment is dropped.
            if (dbError.contains(":")) {
                String[] dbErrorArr = dbError.split(":");
                edsaEx = new EDSAException("1008: Input value is not valid : " + dbErrorArr[1].replaceAll("SQL", "EDSA"));
            } else {
                edsaEx = new EDSAException("1008: Input value is not valid : "
                        + dbError);
            }
        } else {
            // Only this branch keeps the cause; the 1008 exceptions carry just the message text.
            edsaEx = new EDSAException("1010: DB issue : Problem while reading contact type CRM object",
                    sqe);
        }
        // The exception is returned, not thrown, so the caller decides whether to throw it.
        return edsaEx;
    }

    /**
     * Process sql exception. For date related errors the session date format
     * is looked up and added to the message; the given connection is closed
     * in that case.
     * 
     * @param sqe
     *            the sq e
     * @param myCon
     *            the my con
     * @return the exception
     * @throws Exception
     *             the exception
     */
    protected final Exception processSQLException(SQLException sqe,
                                                  Connection myCon) throws Exception {

        // Unlike the one-argument overload, this also logs the numeric error code.
        logger.debug("---Inside processSQLException SQL error: " + sqe
                + " & Error code: " + sqe.getErrorCode());
        Exception edsaEx = null;

        // Codes here are reported as plain input errors with no database round trip. Codes 904,
        // 911, 1843, 1858 and 1861, which the one-argument overload handles this way, go to the
        // date branch below instead. Code 923 is in neither list, so here it becomes a 1010 error.
        if (sqe.getErrorCode() == OracleErrors.invalidDataType
                || sqe.getErrorCode() == OracleErrors.expectedDateGotNumber
                || sqe.getErrorCode() == OracleErrors.outerJoinNotAllowed
                || sqe.getErrorCode() == OracleErrors.missingExpression
                || sqe.getErrorCode() == OracleErrors.invalidRelationalOperator
                || sqe.getErrorCode() == OracleErrors.invalidNumber
                || sqe.getErrorCode() == OracleErrors.quotedStringNotEnded
                || sqe.getErrorCode() == OracleErrors.missingRightParenthesis
                || sqe.getErrorCode() == OracleErrors.commandNotPropperlyEnded) {
            String dbError = sqe.getMessage();
            if (dbError.contains(":")) {
                String[] dbErrorArr = dbError.split(":");
                edsaEx = new EDSAException("1008: Input value is not valid : "
                        + dbErrorArr[1].replaceAll("SQL", "EDSA"));
            } else {
                edsaEx = new EDSAException("1008: Input value is not valid : "
                        + dbError);
            }
        } else if (sqe.getErrorCode() == OracleErrors.literalNotMatchWithFormat
                || sqe.getErrorCode() == OracleErrors.notAValidMonth
                || sqe.getErrorCode() == OracleErrors.dayOfMonthMustBeBetweenAndLastDayOfMonth
                || sqe.getErrorCode() == OracleErrors.numericExpected
                || sqe.getErrorCode() == OracleErrors.inputValueNotLongEnoughForDateFormat
                || sqe.getErrorCode() == OracleErrors.datFormatPictureEndsBeforeConvertingEntireInputString
                || sqe.getErrorCode() == OracleErrors.missingDoubleQuoteInIdentifier
                || sqe.getErrorCode() == OracleErrors.invalidCharacter
                || sqe.getErrorCode() == OracleErrors.invalidIdentyfier
                || sqe.getErrorCode() == OracleErrors.yearMustBeBetween) {
            // Date-like failures: the session NLS_DATE_FORMAT is read on the given connection so
            // the message can tell the caller which format is expected. myCon must be open here.
            // Only this branch uses and closes the connection; the other branches leave it open.
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = myCon.createStatement();
                String dbQuery = "SELECT VALUE FROM NLS_SESSION_PARAMETERS WHERE "
                        + "PARAMETER='NLS_DATE_FORMAT'";
                logger.debug("---Inside processSQLException dbQueryForDateFormatEnquiry: "
                        + dbQuery);
                rs = stmt.executeQuery(dbQuery);
                String dateFormat = "!!";
                // Only the first row is read. With a format of DD-MON-RR the message ends in " :
                // If it's date, the format should be : DD-MON-RR".
                if (rs.next()) {
                    dateFormat = rs.getString("VALUE");
                    String dbError = sqe.getMessage();
                    dateFormat = " : If it's date, the format should be : "
                            + dateFormat;
                    if (dbError.contains(":")) {
                        String[] dbErrorArr = dbError.split(":");
                        edsaEx = new EDSAException("1008: Input value is not valid : "
                                + dbErrorArr[1].replaceAll("SQL", "EDSA")
                                + dateFormat);
                    } else {
                        edsaEx = new EDSAException("1008: Input value is not valid : " + dbError
                                + dateFormat);
                    }
                } else {
                    // With no row the format is unknown, and the resulting 1001 error does not
                    // include the original database message.
                    edsaEx = new EDSAException("1001: Sales Force : Not able to create : Problem while reading CRM object");
                }
            } catch (SQLException e) {
                // If the format lookup itself fails, the 1008 message is built from the lookup's
                // own error instead of the original one, and that lookup error is kept as the
                // cause.
                String dbError = e.getMessage();
                if (dbError.contains(":")) {
                    String[] dbErrorArr = dbError.split(":");
                    edsaEx = new EDSAException("1008: Input value is not valid : "
                            + dbErrorArr[1].replaceAll("SQL", "EDSA"), e);
                } else {
                    edsaEx = new EDSAException("1008: Input value is not valid : "
                            + dbError, e);
                }
            } finally {
                // Runs for every outcome of the lookup, so this path closes the caller's
                // connection and callers must not reuse it after a date error.
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (myCon != null) {
                        myCon.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException sqe1) {
                    // A close failure is thrown instead of returned and replaces the mapped
                    // exception.
                    throw new EDSAException("1010: DB issue : Problem while closing DB connection",
                            sqe1);
                }
            }
        } else {
            // Codes outside both lists keep the original exception as the cause.
            edsaEx = new EDSAException("1010: DB issue : Problem while reading CRM object",
                    sqe);
        }
        return edsaEx;
    }
}
