/*
 * Runs a caller-supplied native SQL query for a tenant and returns the rows mapped into the
 * command object. Every other operation inherited from DirectDBService is rejected with a 1003
 * EDSAException. The query path records diagnostic transaction info and resolves the tenant, from
 * the session cache first and TenantInfoService on a miss. EDSARequestValidator then approves the
 * query against the tenant's schema, the query runs on a connection from DBService, and the
 * ResultSet goes to CTLCRMMessageFormatUtils for mapping. All collaborators are injected through
 * the setters and must be set before a query arrives.
 */
package com.telnelio.edsa.rest.service.directdb.oltp;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.db.DBService;
import com.telnelio.edsa.internal.service.TenantInfoService;
import com.telnelio.edsa.internal.service.dto.BasicObject;
import com.telnelio.edsa.internal.service.dto.Tenant;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.crm.cache.CRMSessionCache;
import com.telnelio.edsa.rest.service.crm.ctl.CTLCRMMessageFormatUtils;
import com.telnelio.edsa.rest.service.directdb.DirectDBService;
import com.telnelio.edsa.rest.service.log.MutualDiagnosticLogUtils;
import com.telnelio.edsa.rest.service.validator.EDSARequestValidator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * OLTPRCDGDirectDBService class, it extends DirectDBService
 * it has overlading methods of DirectDBService
 * only method with query can be supported in this class, other methods will throw exception
 * 
 */


public final class OLTPRCDGDirectDBService extends DirectDBService {

	
	private final Logger basicLogger = Logger.getLogger(OLTPRCDGDirectDBService.class.getName()); 
	/**
	 * Looked up by a fixed name rather than the class, so query text, authorization outcome and
	 * elapsed time per request go to a separate log from the basicLogger debug tracing.
	 */
	private final Logger customLogger = Logger.getLogger("OLTPRCDGDirectDB");
	
	/**
	 * Used as a regex by String.split in getTenant; the part of the agent id before the first
	 * match is the tenant key, e.g. agent "t1_a7" with "_" gives "t1".
	 */
	private String agentIdSplitCharacter;
	private DBService dBService;
	private CRMSessionCache cRMSessionCache;
	private TenantInfoService tenantInfoService;
	/**
	 * Passed unchanged to validateDirectDBQuery together with the query and the resolved tenant;
	 * nothing else in this class reads it.
	 */
	private String tenantDBSchemaNamePattern;
	private EDSARequestValidator eDSARequestValidator;
	/**
	 * Holds per-request diagnostic context: it is filled at the start of the query path and
	 * cleared on the ways out of it.
	 */
	private MutualDiagnosticLogUtils mutualDiagnosticLogUtils;
		
	 
	/**
	 * Like every override except getObjects(command, query), this one only logs its entry and
	 * throws a 1003 EDSAException, so callers of this service must send their request as a query.
	 */
	@Override
	public final EDSACommandObject createObject(EDSACommandObject eDSACommandObject) throws Exception {
		
		basicLogger.debug("---Inside createObject");
		
		throw new EDSAException("1003: Not supported : Following operation is not supported by the CRM");
	}

	@Override
	public final boolean deleteObject(EDSACommandObject eDSACommandObject, String idToBeDeleted) throws Exception {
		                                  
		basicLogger.debug("---Inside deleteObject id: "+idToBeDeleted);
		
		throw new EDSAException("1003: Not supported : Following operation is not supported by the CRM");
	}

	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject) throws Exception {

		basicLogger.debug("---Inside getObjects");
		
		throw new EDSAException("1003: Not supported : Following operation is not supported by the CRM");
	}

	
	/*
	 * Currently function to run native SQL query against given database
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query) throws Exception {
			
		basicLogger.debug("---Inside getObjects query: "+query+" & ext trans id: "+eDSACommandObject.geteDSATransId());
		
		// Tenant takes precedence over agent for the diagnostic context, which is the reverse of
		// the order in getTenant; a request with neither is rejected before any logging or DB
		// work.
		if(eDSACommandObject.getTenant()!=null){
			
			mutualDiagnosticLogUtils.addTransactionInfo(eDSACommandObject.geteDSATransId(), eDSACommandObject.getExtTransId(), eDSACommandObject.getTenant());

		}else{
		
			if(eDSACommandObject.getAgent()!=null){
				
				mutualDiagnosticLogUtils.addTransactionInfo(eDSACommandObject.geteDSATransId(), eDSACommandObject.getExtTransId(), eDSACommandObject.getAgent());

			}else{
				
				throw new EDSAException("1003: Not supported : Tenant/Agent is not found in request");
			}
		}
		
		customLogger.info("Transaction start");
		customLogger.info("OLTP Recording Direct-DB query: "+query);
		
		// completeTransStartTime marks the whole request, while transStartTime and transEndTime
		// bracket executeQuery. A zero value means that point was not reached, and the checks
		// below use this to choose which span to report.
		long completeTransStartTime = System.currentTimeMillis();
		long transStartTime = 0;
		long transEndTime = 0;
		
		// Its schema name drives validation, and its time zone is used in result mapping below.
		Tenant tenant =(Tenant)getTenant(eDSACommandObject);
		
		customLogger.info("Tenant: "+tenant.getName()+", DB schema : "+tenant.getDbSchemaName());
		
		EDSACommandObject updatedEDSACommandObject=eDSACommandObject;
		boolean validationStatus=false;
		
		try{
		
			// The validator can either return false or throw; both outcomes end the request with
			// an error and the query is not run.
			validationStatus = eDSARequestValidator.validateDirectDBQuery(query, tenant, tenantDBSchemaNamePattern);
			
		}catch(EDSAException ee){
		
			customLogger.info("Authorization with DB schema : "+tenant.getDbSchemaName()+", is failed");
			
			// No query has run yet, so transEndTime is still zero and the elapsed time is measured
			// from the start of the whole request.
			if(transEndTime==0){
				
				transEndTime = System.currentTimeMillis();
			}
			
			customLogger.info("Transaction end. Returning error to user. Time consumed: "+(transEndTime - completeTransStartTime)+" msec(s)");
			
			mutualDiagnosticLogUtils.discardTransactionInfo();
			
			throw ee;
		}
		
		if (validationStatus ){
			
			// it means this query is valid, continue with that
			
			customLogger.info("Authorization with DB schema : "+tenant.getDbSchemaName()+", is successfull");
			
			
			// Declared outside the try so the finally block can close whatever was opened before a
			// failure.
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			
			// get all records for given query and call processDBResultSet method
			
			try{
	
				// Getting DB connection
				connection = dBService.getConnection();
				statement = connection.createStatement();
				
				basicLogger.debug("---Inside getObjects: DB query: "+query);
				// Only executeQuery is timed; result mapping falls outside the measured span. E.g.
				// a start of 1000 and an end of 1250 are later logged as 250 msec.
				transStartTime= System.currentTimeMillis();
				resultSet = statement.executeQuery(query);
				transEndTime = System.currentTimeMillis();
				
				// Passes both the request's and the tenant's time zone; a null result or a null
				// object array is logged as no records and still returned as it is.
				updatedEDSACommandObject=CTLCRMMessageFormatUtils.processDBResultSet(resultSet, eDSACommandObject, eDSACommandObject.getTimeZone(), tenant.getTimeZone());
	
				if(updatedEDSACommandObject!=null){
					
					if(updatedEDSACommandObject.geteDSAObject()!=null){
						
						customLogger.info("Records found : "+updatedEDSACommandObject.geteDSAObject().length);
						
					}else{
						
						customLogger.info("No records found");
					}
					
				}else{
					
					customLogger.info("No records found");
				}
				
				
			}catch(SQLException se){
				// If executeQuery already returned, transEndTime keeps that value, so a failure
				// during result mapping reports only the query time.
				if(transEndTime==0){
					transEndTime = System.currentTimeMillis();
				}
				
				if(transStartTime==0){
					
					// transaction for query time was not hit, query was not executed.
					// check query/connection or DB
					
					customLogger.info("Transaction end. Returning error to user. Time consumed: "+(transEndTime - completeTransStartTime)+" msec(s)");
					
				}else{
					
					customLogger.info("Transaction end. Returning error to user. Time consumed: "+(transEndTime - transStartTime)+" msec(s)");
				}
				
				mutualDiagnosticLogUtils.discardTransactionInfo();
				
				// The SQLException is converted by the inherited processSQLException, and the
				// value it returns is thrown in its place.
				throw processSQLException(se);
				
			}catch(EDSAException ee){
				
				// Catches an EDSAException raised by any step inside the try, logs its message and
				// rethrows it unchanged after clearing the diagnostic context.
				customLogger.info("Query execution returned: "+ee.getMessage());
				
				if(transEndTime==0){
					transEndTime = System.currentTimeMillis();
				}
				
				customLogger.info("Transaction end. Returning error to user. Time consumed: "+(transEndTime - transStartTime)+" msec(s)");
				
				mutualDiagnosticLogUtils.discardTransactionInfo();
				
				throw ee;
				
			}finally{
				
				try{
					
					// Each resource is closed only if it was created; a failure while closing
					// clears the diagnostic context and is wrapped in a 1010 EDSAException.
					if(statement!=null)
						statement.close();
					
					if(connection!=null)
						connection.close();
					
					if (resultSet!=null)
						resultSet.close(); 
					
				}catch(SQLException se){
					
					if(transEndTime==0){
						transEndTime = System.currentTimeMillis();
					}
					
					customLogger.info("Transaction end. Time consumed: "+(transEndTime - transStartTime)+" msec(s)");
					
					mutualDiagnosticLogUtils.discardTransactionInfo();
					
					throw new EDSAException("1010: DB issue : Problem while closing DB connection", se);
				}
				
			}
			
			// On success executeQuery has returned, so transEndTime is already set and this check
			// leaves it unchanged.
			if(transEndTime==0){
				transEndTime = System.currentTimeMillis();
			}
			
			customLogger.info("Transaction end. Time consumed: "+(transEndTime - transStartTime)+" msec(s)");
			
			mutualDiagnosticLogUtils.discardTransactionInfo();
			
			// May be null when the result mapper returned null.
			return updatedEDSACommandObject;
			
		 }else{
			 
			// A false result from the validator, as opposed to an exception, ends here with a 1008
			// error and the query is never executed.
			customLogger.info("Authorization with DB schema : "+tenant.getDbSchemaName()+" is failed");
			
			if(transEndTime==0){
				transEndTime = System.currentTimeMillis();
			}
			
			// query was not executed, measure from the start of the transaction
			customLogger.info("Transaction end. Returning error to user. Time consumed: "+(transEndTime - completeTransStartTime)+" msec(s)");
			
			mutualDiagnosticLogUtils.discardTransactionInfo();
			
			throw new EDSAException("1008: Input value is not valid : Query is not valid");
			 
		 }
		
	}
	

	/**
	 * Variants with select or order arguments are rejected; only the two-argument getObjects runs
	 * a query.
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query, String select) throws Exception {

		basicLogger.debug("---Inside getObjects query: "+query+" & select: "+select);
		
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}
	

	/*
	 * This function not supported by this service
	 */
	@Override
	public final EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query, String select, String order) throws Exception {

		basicLogger.debug("---Inside getObjects query: "+query+" & select: "+select+" & order: "+order);
		
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}
	 

	/*
	 * This function not supported by this service
	 */
	@Override
	public final EDSACommandObject getObjectsCount(EDSACommandObject eDSACommandObject) throws Exception {

		basicLogger.debug("---Inside getObjectsCount");
		
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}
	 

	/*
	 * This function not supported by this service
	 */
	@Override
	public final EDSACommandObject getObjectsCount(EDSACommandObject eDSACommandObject, String query) throws Exception {

		basicLogger.debug("---Inside getObjectsCount query: "+query);
		
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}
 
	/*
	 * This function not supported by this service
	 */
	@Override
	public final EDSACommandObject updateObject(EDSACommandObject eDSACommandObject) throws Exception {

		basicLogger.debug("---Inside updateObject");
		
		throw new EDSAException("1003: Not supported : Following operation is not supported by the EDSA");
	}
	
	/**
	 * The agent is checked first: its trimmed id is split on agentIdSplitCharacter and the first
	 * part is the lookup key, e.g. " t1_a7 " with "_" gives "t1". The session cache is tried
	 * first, and TenantInfoService is called only on a miss. With neither agent nor tenant set,
	 * this returns null.
	 */
	private final BasicObject getTenant(EDSACommandObject eDSACommandObject) throws Exception {
		 
		basicLogger.debug("---Inside getTenant");
		 
		 BasicObject basicObject = null;
		 
		 if (eDSACommandObject.getAgent()!=null){
			 
			 basicLogger.debug("---Inside getTenant, found agent: "+eDSACommandObject.getAgent()+" extracting tenant info from it");
			 
			 basicObject=
				 (BasicObject) cRMSessionCache.recover(eDSACommandObject.getAgent().trim().split(agentIdSplitCharacter)[0]);
				 
			 if(basicObject==null){
				 basicObject= 
					 getTenantInfoService().getTenantInformation(eDSACommandObject.getAgent().trim().split(agentIdSplitCharacter)[0], false);
			 }
				 
		 }else if(eDSACommandObject.getTenant()!=null){
			 
			 basicLogger.debug("---Inside getTenant, tenant: "+eDSACommandObject.getTenant());
			 
			 basicObject= 
				 (BasicObject) cRMSessionCache.recover(eDSACommandObject.getTenant());
			    
			 if(basicObject==null){
				 
				 basicObject=getTenantInfoService().getTenantInformation(eDSACommandObject.getTenant(), false);
			 }
			 
		 }
		 
		 return basicObject;
		 
	}
	
	/**
	 * @return the agentIdSplitCharacter
	 */
	public final String getAgentIdSplitCharacter() {
		return agentIdSplitCharacter;
	}

	/**
	 * @param agentIdSplitCharacter the agentIdSplitCharacter to set
	 */
	public final void setAgentIdSplitCharacter(String agentIdSplitCharacter) {
		this.agentIdSplitCharacter = agentIdSplitCharacter;
	}

	/**
	 * @return the dBService
	 */
	public final DBService getdBService() {
		return dBService;
	}

	/**
	 * @param dBService the dBService to set
	 */
	public final void setdBService(DBService dBService) {
		this.dBService = dBService;
	}

	/**
	 * @return the cRMSessionCache
	 */
	public final CRMSessionCache getcRMSessionCache() {
		return cRMSessionCache;
	}

	/**
	 * @param cRMSessionCache the cRMSessionCache to set
	 */
	public final void setcRMSessionCache(CRMSessionCache cRMSessionCache) {
		this.cRMSessionCache = cRMSessionCache;
	}

	/**
	 * @return the tenantInfoService
	 */
	public final TenantInfoService getTenantInfoService() {
		return tenantInfoService;
	}

	/**
	 * @param tenantInfoService the tenantInfoService to set
	 */
	public final void setTenantInfoService(TenantInfoService tenantInfoService) {
		this.tenantInfoService = tenantInfoService;
	}

	/**
	 * @return the tenantDBSchemaNamePattern
	 */
	public final String getTenantDBSchemaNamePattern() {
		return tenantDBSchemaNamePattern;
	}

	/**
	 * @param tenantDBSchemaNamePattern the tenantDBSchemaNamePattern to set
	 */
	public final void setTenantDBSchemaNamePattern(
			String tenantDBSchemaNamePattern) {
		this.tenantDBSchemaNamePattern = tenantDBSchemaNamePattern;
	}

	/**
	 * @return the eDSARequestValidator
	 */
	public final EDSARequestValidator geteDSARequestValidator() {
		return eDSARequestValidator;
	}

	/**
	 * @param eDSARequestValidator the eDSARequestValidator to set
	 */
	public final void seteDSARequestValidator(
			EDSARequestValidator eDSARequestValidator) {
		this.eDSARequestValidator = eDSARequestValidator;
	}

	/**
	 * @return the mutualDiagnosticLogUtils
	 */
	public final MutualDiagnosticLogUtils getMutualDiagnosticLogUtils() {
		return mutualDiagnosticLogUtils;
	}

	/**
	 * @param mutualDiagnosticLogUtils the mutualDiagnosticLogUtils to set
	 */
	public final void setMutualDiagnosticLogUtils(
			MutualDiagnosticLogUtils mutualDiagnosticLogUtils) {
		this.mutualDiagnosticLogUtils = mutualDiagnosticLogUtils;
	}

	 
}
