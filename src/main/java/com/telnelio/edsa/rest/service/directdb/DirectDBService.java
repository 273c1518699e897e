package com.telnelio.edsa.rest.service.directdb;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.rest.service.basic.EDSAService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * This class provides generic functionalities for all type of direct DB services.
 * NOTE: Following db query type supported by this layer:
 * 1. OLTP direct DB query
 * 2. OLAP direct DB query
 * 
 * Usage: To be used as the super class for Direct DB services(OLTP and OLAP)
 *
 */
public abstract class DirectDBService implements EDSAService {

	private final Logger logger = Logger.getLogger(DirectDBService.class.getName());
	
	/**
	 * This method will be used to get Tenant Id when user sends agent Id.
	 * 
	 * @param agentId the agent id, prefixed with the tenant id
	 * @param splitString the regular expression separating tenant id and agent part
	 * @return the tenant id
	 */
	public final String getTenantId(String agentId, String splitString) {
		
		// The separator is a regular expression, so a literal dot must be passed escaped. For
		// example, "100.test" split on "\\." gives ["100", "test"] and returns "100". An id
		// without the separator is returned whole, and a null agentId throws NullPointerException.
		String[] agentIdArray = agentId.split(splitString);
		
		/* Note: For example, the dot(.) used as split criteria for the Agent Id. 
		 * e.g. 100.test */
		
		return agentIdArray[0];
	}
	
	/**
	 * Builds the exception and returns it rather than throwing it, so the caller decides whether
	 * to throw. Codes in the list below become a "1008" input error. Every other code becomes a
	 * "1010" DB error that keeps the original as its cause.
	 */
	protected final Exception processSQLException(SQLException sqlException) throws Exception{
		
		logger.debug("---Inside processSQLException SQL error: " + sqlException + ": " + sqlException.getErrorCode());
		
		/** 
		 * 1. In this case parameter does not exist. 
		 * 2. ORA-00902: invalid datatype
		 * 3. ORA-00932: inconsistent datatypes
		 * 4. ORA-001861: literal does not match format string
		 * 5. ORA-001843:not a valid month 
		 * 6. ORA-001719: outer join operator (+) not allowed in operand of OR or IN
		 * 7. ORA-00936: missing expression
		 * 8. ORA-00911: invalid character
		 * 9. ORA-00920: invalid relational operator
		 * 10: ORA-01722: invalid number
		 * 11: ORA-01858: a non-numeric character was found where a numeric was expected
		 * 12: ORA-01756: quoted string not properly terminated
		 * 13: ORA-00907: missing right parenthesis
		 * 14: ORA-00933: SQL command not properly ended
		 * 15: ORA-00923: FROM keyword not found where expected
		 * 16: ORA-01400: cannot insert NULL into
		 * 17: ORA-02291: Integrity constraint vilation
		 * 18: ORA-00917: Missing comma
		 * 19: ORA-00984: column not allowed here
		 * 20: ORA-00957 duplicate column name
		 * 21: ORA-00942: table or view does not exist
		 * 22: Unique constraint validation
		*/
		
		if(sqlException.getErrorCode() == OracleErrors.invalidIdentyfier || 
				sqlException.getErrorCode() == OracleErrors.invalidDataType || 
				sqlException.getErrorCode() == OracleErrors.expectedDateGotNumber ||
				sqlException.getErrorCode() == OracleErrors.literalNotMatchWithFormat ||
				sqlException.getErrorCode() == OracleErrors.notAValidMonth ||
				sqlException.getErrorCode() == OracleErrors.outerJoinNotAllowed ||
				sqlException.getErrorCode() == OracleErrors.missingExpression ||
				sqlException.getErrorCode() == OracleErrors.invalidCharacter ||
				sqlException.getErrorCode() == OracleErrors.invalidRelationalOperator ||
				sqlException.getErrorCode() == OracleErrors.invalidNumber ||
				sqlException.getErrorCode() == OracleErrors.numericExpected ||
				sqlException.getErrorCode() == OracleErrors.quotedStringNotEnded ||
				sqlException.getErrorCode() == OracleErrors.missingRightParenthesis ||
				sqlException.getErrorCode() == OracleErrors.commandNotPropperlyEnded ||
				sqlException.getErrorCode() == OracleErrors.invalidFromKeyword ||
				sqlException.getErrorCode() == OracleErrors.canNotInsertNullInto ||
				sqlException.getErrorCode() == OracleErrors.integrityVoilated ||
				sqlException.getErrorCode() == OracleErrors.missingComma ||
				sqlException.getErrorCode() == OracleErrors.columnNotAllowedHere ||
				sqlException.getErrorCode() == OracleErrors.duplicateColumnNames ||
				sqlException.getErrorCode() == OracleErrors.tableDoesNotExists ||
				sqlException.getErrorCode() == OracleErrors.uniqueConstraintViolated) {
			
			String errorMessage = sqlException.getMessage(); 
			
			// Oracle messages look like "ORA-01722: invalid number". Element [1] is the text
			// between the first and second colon, here " invalid number". That drops the ORA
			// prefix and everything after a second colon.
			if(errorMessage.contains(":")) {
				
				String[] messageStringArr = errorMessage.split(":"); 
					
				return new EDSAException("1008: Input value is not valid : " + messageStringArr[1].replaceAll("SQL", "EDSA"));
			}
			
			return new EDSAException("1008: Input value is not valid : " + errorMessage);
	

		}else {
			
			return new EDSAException("1010: DB issue : Problem while reading contact type CRM object", sqlException);
			
		}
	}
	
	/**
	 * Unlike the single-argument overload, this accepts only the input codes listed below plus the
	 * two date codes. Codes 917, 923, 942, 957, 984, 1400, 2291 and 1 therefore fall through to
	 * "1010" here. The connection is closed only on the date branch; the other branches leave it
	 * open.
	 */
	protected final Exception processSQLException(SQLException sqlException, Connection connection) throws Exception {
		
		logger.debug("---Inside processSQLException SQL error: " + sqlException + " & Error code: " + sqlException.getErrorCode());
		
		/** Input issues:
		 * 1. In this case parameter does not exist. 
		 * 2. ORA-00902: invalid datatype
		 * 3. ORA-00932: inconsistent datatypes 
		 * 4. ORA-1719: outer join operator (+) not allowed in operand of OR or IN 
		 * 5. ORA 00936 missing expression
		 * 6. ORA-00911: invalid character
		 * 7. ORA-00920: invalid relational operator
		 * 8: ORA-01722: invalid number
		 * 9: ORA-01858: a non-numeric character was found where a numeric was expected
		 * 10: ORA-01756: quoted string not properly terminated
		 * 11: ORA-00907: missing right parenthesis
		 * 12: ORA-00933: SQL command not properly ended
		 */
		
		if(sqlException.getErrorCode() == OracleErrors.invalidIdentyfier || 
				sqlException.getErrorCode() == OracleErrors.invalidDataType || 
				sqlException.getErrorCode() == OracleErrors.expectedDateGotNumber ||
				sqlException.getErrorCode() == OracleErrors.outerJoinNotAllowed ||
				sqlException.getErrorCode() == OracleErrors.missingExpression ||
				sqlException.getErrorCode() == OracleErrors.invalidCharacter ||
				sqlException.getErrorCode() == OracleErrors.invalidRelationalOperator ||
				sqlException.getErrorCode() == OracleErrors.invalidNumber ||
				sqlException.getErrorCode() == OracleErrors.numericExpected ||
				sqlException.getErrorCode() == OracleErrors.quotedStringNotEnded ||
				sqlException.getErrorCode() == OracleErrors.missingRightParenthesis ||
				sqlException.getErrorCode() == OracleErrors.commandNotPropperlyEnded) {
			
			String errorMessage = sqlException.getMessage(); 
			
			if(errorMessage.contains(":")) {
				
				String[] messageStringArr = errorMessage.split(":"); 
					
				return new EDSAException("1008: Input value is not valid : " + messageStringArr[1].replaceAll("SQL", "EDSA"));
			}
			
			return new EDSAException("1008: Input value is not valid : " + errorMessage);
			
		}else if(sqlException.getErrorCode() == OracleErrors.literalNotMatchWithFormat || sqlException.getErrorCode() == OracleErrors.notAValidMonth) { // date related issue.
			
			Statement statement = null;
			ResultSet resultSet = null;
			
			try {
				statement = connection.createStatement();
				
				// Reads NLS_DATE_FORMAT on the same connection, so the hint shows the format of
				// the session whose parse failed.
				String dbQueryForDateFormatEnquiry = "SELECT VALUE FROM NLS_SESSION_PARAMETERS WHERE PARAMETER='NLS_DATE_FORMAT'";
				
				logger.debug("---Inside processSQLException dbQueryForDateFormatEnquiry: " + dbQueryForDateFormatEnquiry);
				
				resultSet = statement.executeQuery(dbQueryForDateFormatEnquiry);
						
				if(resultSet.next()) {
					
					String errorMessage = sqlException.getMessage(); 
					
					if(errorMessage.contains(":")) {
						
						String[] messageStringArr = errorMessage.split(":"); 
							
						// The value is read here because the result set is closed in the finally
						// block.
						return new EDSAException("1008: Input value is not valid : " + messageStringArr[1].replaceAll("SQL", "EDSA") + " : Date format should be : " + resultSet.getString("VALUE"));
					}
					
					return new EDSAException("1008: Input value is not valid : " + errorMessage + " : Date format should be : " + resultSet.getString("VALUE"));
				
				}else { // unable to get date format
					
					// No row for the date format parameter yields this "1001" message instead of a
					// date hint.
					return new EDSAException("1001: Sales Force : Not able to create : Problem while reading CRM object");
				}
				
			}catch (SQLException exception) {// unable to get date format
				
				// The message comes from the failed format enquiry, not from the original date
				// error.
				String errorMessage = exception.getMessage(); 
				
				if(errorMessage.contains(":")) {
					
					String[] messageStringArr = errorMessage.split(":"); 
						
					return new EDSAException("1008: Input value is not valid : " + messageStringArr[1].replaceAll("SQL", "EDSA"), exception);
				}
				
				return new EDSAException("1008: Input value is not valid : " + errorMessage, exception);
				
			}finally {
				
				// A close failure throws from finally, which discards any exception already chosen
				// for return.
				try {
					if (statement != null) {
						statement.close();
					}
					if (connection != null) {
						connection.close();
					} 
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
					
					throw new EDSAException("1010: DB issue : Problem while closing DB connection", e);
				}
			}
		} else {
			
			return new EDSAException("1010: DB issue : Problem while reading CRM object", sqlException);
		}
	}
	
	/**
	 * Interface fields are implicitly public static final. Each value is compared with
	 * SQLException.getErrorCode(), which carries the ORA number without leading zeros.
	 */
	interface OracleErrors {
		
		int invalidDataType = 902;
		int invalidIdentyfier = 904;
		int missingRightParenthesis = 907;
		int invalidCharacter = 911;
		int missingComma = 917;
		int invalidRelationalOperator = 920;
		int invalidFromKeyword = 923;
		int expectedDateGotNumber = 932;
		int tableDoesNotExists = 942;
		int commandNotPropperlyEnded = 933;
		int missingExpression = 936;
		int duplicateColumnNames = 957;
		int columnNotAllowedHere = 984;
		int canNotInsertNullInto = 1400;
		int literalNotMatchWithFormat = 1861;
		int notAValidMonth = 1843;
		int outerJoinNotAllowed = 1719;
		int invalidNumber = 1722;
		int numericExpected = 1858;
		int quotedStringNotEnded = 1756;
		int integrityVoilated = 2291;
		int uniqueConstraintViolated= 1;
	}
}
