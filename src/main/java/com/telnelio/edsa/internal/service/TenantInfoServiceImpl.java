/*
 * Turns a tenant id into a filled Tenant by reading the tenant's directory entry and then its
 * schema name, and in one variant its CRM settings, from a relational database. Both lookups take
 * the same path: build an escaped distinguished name from the trimmed id, search beneath it for
 * tenant entries, check the required attributes, then query WPJ_STA_TENANT for TENANT_OWNER_NAME.
 * The single-argument variant also requires a dialer flag and reads the tenant's own property
 * table into CRM fields, using property names supplied through the constructor. Every failure
 * surfaces as an EDSAException whose message starts with a numeric code such as 1008, 1009 or
 * 1012.
 */
package com.telnelio.edsa.internal.service;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.internal.db.DBService;
import com.telnelio.edsa.internal.ldap.LDAPService;
import com.telnelio.edsa.internal.service.dto.Tenant;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

/**
 * @see
 * TenantInfoService
 *
 */
public final class TenantInfoServiceImpl implements TenantInfoService {

    private final Logger logger = Logger.getLogger(TenantInfoServiceImpl.class.getName());
    private DBService dBService;
    private LDAPService lDAPService;
    /**
     * These property names are compared, ignoring case, with PROP_NAME in the tenant's properties
     * table, and each match fills one CRM field on the Tenant; only the single-argument lookup
     * reads them.
     */
    private String tenantDBPropertyNameForCRMType;
    private String tenantDBPropertyNameForLoginId;
    private String tenantDBPropertyNameForLoginPassword;
    private String tenantDBPropertyNameForCRMServiceURL;
    private String tenantDBPropertyNameForCRMServiceProtocol;
    /**
     * Compared, ignoring case, with the trimmed CRM type value; on a match the single-argument
     * lookup returns at once, so CRM fields from rows not yet read stay unset.
     */
    private String telnelioCRMIdentifier;

    /**
     * Stores the collaborators and names as given, with no null checks; the parameter order
     * differs from the field order, with login id and password coming before CRM type.
     */
    public TenantInfoServiceImpl(DBService dBService, LDAPService lDAPService, String tenantDBPropertyNameForLoginId,
            String tenantDBPropertyNameForLoginPassword, String tenantDBPropertyNameForCRMType,
            String tenantDBPropertyNameForCRMServiceURL, String tenantDBPropertyNameForCRMServiceProtocol, String telnelioCRMIdentifier) {
        this.dBService = dBService;
        this.lDAPService = lDAPService;
        this.tenantDBPropertyNameForLoginId = tenantDBPropertyNameForLoginId;
        this.tenantDBPropertyNameForLoginPassword = tenantDBPropertyNameForLoginPassword;
        this.tenantDBPropertyNameForCRMType = tenantDBPropertyNameForCRMType;
        this.tenantDBPropertyNameForCRMServiceURL = tenantDBPropertyNameForCRMServiceURL;
        this.tenantDBPropertyNameForCRMServiceProtocol = tenantDBPropertyNameForCRMServiceProtocol;
        this.telnelioCRMIdentifier = telnelioCRMIdentifier;
    }

    /**
     * With outboundEnabled true this returns null without touching the directory or the database.
     * Otherwise a null id throws 1008, a missing or empty directory result throws 1009 and a
     * disabled tenant throws 1012. The result carries the name, enabled flag and time zone, plus
     * the schema name when a row exists; no CRM properties are read here.
     */
    @Override
    public Tenant getTenantInformation(String tenantId, boolean outboundEnabled) throws Exception {
        logger.debug("---Inside getTenantInformation: tenant: "+tenantId+"& outboundEnabled: "+outboundEnabled);
        if (!(outboundEnabled)){
        boolean tenantFound = false;
        Tenant tenant = null;
        if (tenantId != null) {
            // Rdn.escapeValue escapes distinguished-name special characters in the trimmed id, so
            // an id such as a,b becomes a\,b and stays one RDN value instead of adding another
            // level to the search base.
            String tenantFilter = "wpj-tenant-obj-id=" + Rdn.escapeValue(tenantId.trim()) + ",o=whitepj.net";
            SearchControls searchControls = new SearchControls();
            // Only attributes are read, so bound objects are not returned; subtree scope finds
            // tenant entries at any depth below the base.
            searchControls.setReturningObjFlag(false);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            NamingEnumeration answer = null;
            try {
                try {
                    try {
                        // A missing base entry is caught here to get its own 1009 message about
                        // tenant information; other naming errors are handled by the outer
                        // NamingException handler.
                        answer = lDAPService.search(tenantFilter, "(objectclass=wpj-tenant)", searchControls, true);
                    } catch (NameNotFoundException e) {
                        logger.debug("---Inside getTenantInformation: Node is not found at LDAP: " + tenantFilter);
                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Tenant information is not found ", e);
                    }
                    // A null enumeration and an empty one are both treated as an unknown tenant.
                    if (answer == null || !(answer.hasMoreElements())) {
                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : ");
                    }
                    // Each search result builds a fresh Tenant, so with several matches only the
                    // last entry's values survive, and the first entry that lacks an attribute
                    // aborts the whole call.
                    while (answer.hasMoreElements()) {
                        SearchResult searchResult = (SearchResult) answer.next();
                        tenant = new Tenant();
                        tenantFound = true;
                        logger.debug("---Inside getTenantInformation: tenant: " + tenantId + " is found");
                        // wpj-tenant-name must be present but its value is never read; the name
                        // stored is the caller's untrimmed tenantId.
                        if (searchResult.getAttributes().get("wpj-tenant-name") == null) {
                            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : ");
                        }
                        tenant.setName(tenantId);
                        if (searchResult.getAttributes().get("wpj-enabled") == null) {
                            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Tenant enable/disable information is missing");
                        }
                        // new Boolean(String) yields true only for the text true in any letter
                        // case, so values such as yes or 1 count as disabled and throw 1012.
                        Boolean enabled = new Boolean((String) searchResult.getAttributes().get("wpj-enabled").get());
                        if (!enabled) {
                            throw new EDSAException("1012: Not authorized : Tenant is not enabled");
                        }
                        tenant.setEnabled(enabled);
                        if (searchResult.getAttributes().get("wpj-tenant-timezone") == null) {
                            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Tenant's time zone information is missing");
                        }
                        // The attribute can exist while its first value is null, hence the second
                        // check.
                        String timeZone = (String) searchResult.getAttributes().get("wpj-tenant-timezone").get();
                        if (timeZone == null) {
                            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Time zone is not found for the tenant");
                        }
                        tenant.setTimeZone(timeZone);
                    }
                    if (!tenantFound) {
                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : ");
                    }
                    logger.debug("---Inside getTenantInformation: going to get tenant DB schema name");
                    Connection connection = null;
                    ResultSet resultSet = null;
                    PreparedStatement statement = null;
                    try {
                        connection = dBService.getConnection();
                        // The id is bound as a parameter and trimmed, matching the value used in
                        // the directory name.
                        String dbQueryForSchemaInfo = "SELECT TENANT_OWNER_NAME FROM WPJ_STA_TENANT WHERE TENANT_OBJ_ID=?";
                        statement = connection.prepareStatement(dbQueryForSchemaInfo);
                        statement.setString(1, tenantId.trim());
                        logger.debug("---Inside getTenantInformation: Going to pick tenant's schema name: query:" + dbQueryForSchemaInfo);
                        resultSet = statement.executeQuery();
                        // If no row matches, the schema name stays unset and no error is raised;
                        // with several rows the last one wins.
                        while (resultSet.next()) {
                            String tenantSchemaName = resultSet.getString("TENANT_OWNER_NAME");
                            logger.debug("---Inside getTenantInformation: tenant schema name: " + tenantSchemaName);
                            if (tenantSchemaName == null) {
                                throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Tenant's DB schma information is missing");
                            }
                            tenant.setDbSchemaName(tenantSchemaName);
                        }
                    } catch (Exception e) {
                        // Every failure in this block, including the 1009 for a null schema name,
                        // is rewrapped as the generic 1009 DB message with the original as cause.
                        logger.error("=*=Exception at getTenantInformation: ", e);
                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : CRM information: DB info not found", e);
                    } finally {
                        // A close failure is reported as 1010 with the SQL error code; by Java
                        // rules an exception thrown here replaces any exception already leaving
                        // the try block.
                        try {
                            if (connection != null) {
                                connection.close();
                            }
                            if (resultSet != null) {
                                resultSet.close();
                            }
                            if (statement != null) {
                                statement.close();
                            }
                        } catch (SQLException e) {
                            logger.error("=*=Exception at getTenantInformation: ", e);
                            throw new EDSAException("1010: DB issue : " + e.getErrorCode() + " : " + e.getMessage(), e);
                        }
                    }
                } catch (NamingException e) {
                    // Naming errors raised while iterating results or reading attribute values end
                    // up here as 1009, with the search base in the message.
                    logger.error("=*=Exception at getTenantInformation: ", e);
                    throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Node not found : " + tenantFilter, e);
                }
            } finally {
                try {
                    // The enumeration is closed on every path, including early throws; a close
                    // failure becomes 1007 and its cause is not attached.
                    if (answer != null) {
                        answer.close();
                    }
                } catch (NamingException e) {
                    throw new EDSAException("1007: LDAP connectivity issue : Not able to close LDAP connection");
                }
            }
            if(tenant==null)
            {
            	throw new EDSAException("1012: Not authorized : ");	
            }
            return tenant;
        }
        // Reached only when tenantId is null.
        throw new EDSAException("1008: Input value is not valid : Tenant id in HTTP request");
        }
        else{
        	// The outbound path skips every lookup, so callers must cope with a null Tenant.
        	return null;
        }
    }

    /**
     * Runs the same directory and schema lookup as the two-argument method with outboundEnabled
     * false, also requires the wpj-dialer-enabled flag, and then reads the tenant's property table
     * for CRM settings. It returns straight after the CRM type row when that type matches the
     * configured identifier.
     */
    @Override
    public final Tenant getTenantInformation(String tenantId) throws Exception {
        logger.debug("---Inside getTenantInformation: tenant: " + tenantId);
        boolean tenantFound = false;
        Tenant tenant = null;
        if (tenantId != null) {
            String tenantFilter = "wpj-tenant-obj-id=" + Rdn.escapeValue(tenantId.trim()) + ",o=whitepj.net";
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningObjFlag(false);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            NamingEnumeration answer = null;
            try {
                try {
                    try {
                        answer = lDAPService.search(tenantFilter, "(objectclass=wpj-tenant)", searchControls, true);
                    } catch (NameNotFoundException e) {
                        logger.debug("---Inside getTenantInformation: Node is not found at LDAP: " + tenantFilter);
                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Tenant information is not found ", e);
                    }
                    if (answer == null || !(answer.hasMoreElements())) {
                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : ");
                    }
                    while (answer.hasMoreElements()) {
                        SearchResult searchResult = (SearchResult) answer.next();
                        tenant = new Tenant();
                        tenantFound = true;
                        logger.debug("---Inside getTenantInformation: tenant: " + tenantId + " is found");
                        if (searchResult.getAttributes().get("wpj-tenant-name") == null) {
                            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : ");
                        }
                        tenant.setName(tenantId);
                        if (searchResult.getAttributes().get("wpj-enabled") == null) {
                            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Tenant enable/disable information is missing");
                        }
                        Boolean enabled = new Boolean((String) searchResult.getAttributes().get("wpj-enabled").get());
                        if (!enabled) {
                            throw new EDSAException("1012: Not authorized : Tenant is not enabled");
                        }
                        tenant.setEnabled(enabled);
                        
                        if(searchResult.getAttributes().get("wpj-dialer-enabled")==null){
                        	 throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Tenant's dialer enable/disable information is missing");
                        }
                        
                        // Parsed like wpj-enabled, so only the text true in any case passes, but a
                        // disabled dialer throws 1009 rather than 1012.
                        Boolean dialerEnabled = new Boolean((String) searchResult.getAttributes().get("wpj-dialer-enabled").get());
                        if(!dialerEnabled) {
                        	throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Dialer is not enabled for the tenant");
                        }
                        // Both flags are known to be true at this point, so the enabled value
                        // stays true.
                        tenant.setEnabled(dialerEnabled);
                        if (searchResult.getAttributes().get("wpj-tenant-timezone") == null) {
                            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Tenant's time zone information is missing");
                        }
                        String timeZone = (String) searchResult.getAttributes().get("wpj-tenant-timezone").get();
                        if (timeZone == null) {
                            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Time zone is not found for the tenant");
                        }
                        tenant.setTimeZone(timeZone);
                    }
                    if (!tenantFound) {
                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : ");
                    }
                    logger.debug("---Inside getTenantInformation: going to get tenant DB schema name");
                    Connection connection = null;
                    ResultSet resultSet = null;
                    Statement statement = null;
                    PreparedStatement schemaStatement = null;
                    try {
                        connection = dBService.getConnection();
                        // The plain Statement runs the second query, whose table name comes from
                        // the schema row and so cannot be a bound parameter.
                        statement = connection.createStatement();
                        String dbQueryForSchemaInfo = "SELECT TENANT_OWNER_NAME FROM WPJ_STA_TENANT WHERE TENANT_OBJ_ID=?";
                        logger.debug("---Inside getTenantInformation: Going to pick tenant's schema name: query:" + dbQueryForSchemaInfo);
                        // Stays null when no schema row matches, which leads to the 1009 CRM type
                        // error below.
                        String dbQueryForCRMInfo = null;
                        schemaStatement = connection.prepareStatement(dbQueryForSchemaInfo);
                        schemaStatement.setString(1, tenantId.trim());
                        resultSet = schemaStatement.executeQuery();
                        while (resultSet.next()) {
                            String tenantSchemaName = resultSet.getString("TENANT_OWNER_NAME");
                            logger.debug("---Inside getTenantInformation: tenant schema name: " + tenantSchemaName);
                            if (tenantSchemaName == null) {
                                throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Tenant's DB schma information is missing");
                            }
                            tenant.setDbSchemaName(tenantSchemaName);
                            // The trimmed schema name qualifies the table, so schema T01 with a
                            // trailing space gives SELECT PROP_NAME, PROP_VALUE, PROP_FLAG FROM
                            // T01.WPJ_TENANT_PROPERTIES; with several schema rows only the last is
                            // queried.
                            dbQueryForCRMInfo = "SELECT PROP_NAME, PROP_VALUE, PROP_FLAG FROM " + tenantSchemaName.trim() + ".WPJ_TENANT_PROPERTIES";
                        }
                        logger.debug("---Inside getTenantInformation: Going to pick CRM integration information: query:" + dbQueryForCRMInfo);
                        if (dbQueryForCRMInfo != null) {
                            // resultSet is reassigned to the property rows, so the finally block
                            // closes this second result set.
                            resultSet = statement.executeQuery(dbQueryForCRMInfo);
                            while (resultSet.next()) {
                                String propName = resultSet.getString("PROP_NAME");
                                String propValue = resultSet.getString("PROP_VALUE");
                                String propFlag = resultSet.getString("PROP_FLAG");
                                // the CRM password is masked in the log
                                boolean isPassword = tenantDBPropertyNameForLoginPassword != null
                                        && tenantDBPropertyNameForLoginPassword.equalsIgnoreCase(propName);
                                // PROP_FLAG is only logged and never affects the Tenant.
                                logger.debug("---Inside getTenantInformation: propName: " + propName + " & propValue: " + (isPassword ? "****" : propValue) + " & propFlag: " + propFlag);
                                // propName is used directly, so a row with a null PROP_NAME throws
                                // and is rewrapped as 1009. Each row is tested against all five
                                // configured names on its own, and rows matching none are skipped.
                                if (propName.equalsIgnoreCase(tenantDBPropertyNameForCRMType)) {
                                    if (propValue == null) {
                                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : CRM integration information is missing:CRM type");
                                    }
                                    tenant.setCrmName(propValue);
                                    logger.debug("---Inside getTenantInformation: CRM: " + propValue);
                                    // The early return still runs both finally blocks, closing DB
                                    // resources and the enumeration. The query has no ORDER BY, so
                                    // which user id, password, URL or protocol rows were already
                                    // read before the type row can vary between runs.
                                    if (propValue.trim().equalsIgnoreCase(telnelioCRMIdentifier)) {
                                        logger.debug("---Inside getTenantInformation: found CRM: " + propValue);
                                        return tenant;
                                    }
                                    logger.debug("---Inside getTenantInformation: found CRM: " + propValue);
                                }
                                // A null value is rejected for the user id, while an absent user
                                // id row leaves the field unset with no error.
                                if (propName.equalsIgnoreCase(tenantDBPropertyNameForLoginId)) {
                                    if (propValue == null) {
                                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : CRM integration information is missing: CRM user id");
                                    }
                                    tenant.setCrmUserid(propValue);
                                }
                                if (propName.equalsIgnoreCase(tenantDBPropertyNameForLoginPassword)) {
                                    if (propValue == null) {
                                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : CRM integration information is missing: CRM password");
                                    }
                                    tenant.setCrmPassword(propValue);
                                }
                                // URL and protocol accept null values, unlike type, user id and
                                // password.
                                if (propName.equalsIgnoreCase(tenantDBPropertyNameForCRMServiceURL)) {                            
                                    tenant.setCrmServiceURL(propValue);
                                }
                                if (propName.equalsIgnoreCase(tenantDBPropertyNameForCRMServiceProtocol)) {                            
                                    tenant.setCrmServiceProtocol(propValue);
                                }
                            }
                        } else {
                            // No schema row was found, so there is no property table to read.
                            throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : CRM integration information is missing:CRM type");
                        }
                    } catch (Exception e) {
                        logger.error("=*=Exception at getTenantInformation: ", e);
                        // Any failure above, including the specific 1009 messages for null CRM
                        // values, is rewrapped into this single 1009 message, with the original
                        // kept as cause.
                        throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : CRM information: DB info not found", e);
                    } finally {
                        try {
                            // Closing order is connection, result set, then both statements; a
                            // failure on the first close skips the rest and becomes 1010.
                            if (connection != null) {
                                connection.close();
                            }
                            if (resultSet != null) {
                                resultSet.close();
                            }
                            if (statement != null) {
                                statement.close();
                            }
                            if (schemaStatement != null) {
                                schemaStatement.close();
                            }
                        } catch (SQLException e) {
                            logger.error("=*=Exception at getTenantInformation: ", e);
                            throw new EDSAException("1010: DB issue : " + e.getErrorCode() + " : " + e.getMessage(), e);
                        }
                    }
                } catch (NamingException e) {
                    logger.error("=*=Exception at getTenantInformation: ", e);
                    // Naming errors from iterating results or reading attributes are reported as
                    // 1009 with the search base.
                    throw new EDSAException("1009: LDAP/DB configuration for Tenant/Agent is not found : Node not found : " + tenantFilter, e);
                }
            } finally {
                try {
                    // Runs on the early-return path too, so the enumeration is closed even when
                    // the CRM identifier matched.
                    if (answer != null) {
                        answer.close();
                    }
                } catch (NamingException e) {
                    // The close failure is reported without its cause.
                    throw new EDSAException("1007: LDAP connectivity issue : Not able to close LDAP connection");
                }
            }
            if(tenant==null)
            {
            	throw new EDSAException("1012: Not authorized : ");	
            }
            return tenant;
        }
        // Reached only when tenantId is null.
        throw new EDSAException("1008: Input value is not valid : Tenant id in HTTP request");
    }
}
