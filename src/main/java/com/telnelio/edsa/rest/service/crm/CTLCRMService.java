package com.telnelio.edsa.rest.service.crm;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.rest.constants.CRMConstants;
import com.telnelio.edsa.rest.resource.EDSACommandObject;
import com.telnelio.edsa.rest.service.crm.ctl.CTLCRMDBCaseService;
import com.telnelio.edsa.rest.service.crm.ctl.CTLCRMDBContactService;
import com.telnelio.edsa.rest.service.crm.ctl.CTLCRMDBCustomerService;
import com.telnelio.edsa.rest.service.crm.ctl.CTLCRMDBFollowUpService;
import com.telnelio.edsa.rest.service.crm.ctl.CTLCRMDBObjectService;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The Class CTLCRMService.
 */
public final class CTLCRMService extends CRMService implements ApplicationContextAware 
{

	/** The logger. */
	private final Logger logger = Logger.getLogger(CTLCRMService.class.getName());

	/** The application context. */
	private ApplicationContext applicationContext;

	/**
	 * Creates the object.
	 * 
	 * @param eDSACommandObject
	 *            the EDSA command object
	 * @return the eDSA command object
	 * @throws Exception
	 *             the exception
	 * @see com.telnelio.edsa.rest.service.basic.EDSAService#
	 *      createObject(com.telnelio.edsa.rest.resource.EDSACommandObject)
	 */
	@Override
	public final EDSACommandObject createObject(EDSACommandObject eDSACommandObject)
			throws Exception {
		
		logger.debug("---Inside createObject");
		// Every operation routes by the command's object type, so an unsupported type fails with
		// EDSAException before the per-type service is reached.
		return getCTLCRMDBObjectService(eDSACommandObject.getObjectType()).createObject(eDSACommandObject);
	}

	/**
	 * Delete object.
	 * 
	 * @param eDSACommandObject
	 *            the EDSA command object
	 * @param idToBeDeleted
	 *            the id to be deleted
	 * @return true, if successful
	 * @throws Exception
	 *             the exception
	 * @see com.telnelio.edsa.rest.service.basic.EDSAService#
	 *      deleteObject(com.telnelio.edsa.rest.resource.EDSACommandObject,
	 *      java.lang.String)
	 */
	@Override
	public boolean deleteObject(EDSACommandObject eDSACommandObject,
			String idToBeDeleted) throws Exception {
		
		logger.debug("---Inside deleteObject idToBeDeleted: " + idToBeDeleted);
		// The boolean result comes unchanged from the per-type service.
		return getCTLCRMDBObjectService(eDSACommandObject.getObjectType()).deleteObject(eDSACommandObject, idToBeDeleted);
	}

	/**
	 * Gets the objects.
	 * 
	 * @param eDSACommandObject
	 *            the EDSA command object
	 * @return the objects
	 * @throws Exception
	 *             the exception
	 * @see com.telnelio.edsa.rest.service.basic.EDSAService#getObjects(com.telnelio.edsa.rest.resource.EDSACommandObject)
	 */
	@Override
	public final EDSACommandObject getObjects(
			EDSACommandObject eDSACommandObject) throws Exception {
		
		logger.debug("---Inside getObjects");
		return getCTLCRMDBObjectService(eDSACommandObject.getObjectType()).getObjects(eDSACommandObject);
	}

	/**
	 * Gets the objects.
	 * 
	 * @param eDSACommandObject
	 *            the EDSA command object
	 * @param query
	 *            the query
	 * @return the objects
	 * @throws Exception
	 *             the exception
	 * @see com.telnelio.edsa.rest.service.basic.EDSAService#getObjects(com.telnelio.edsa.rest.resource.EDSACommandObject, java.lang.String)
	 */
	@Override
	public final EDSACommandObject getObjects(
			EDSACommandObject eDSACommandObject, String query) throws Exception {
		
		logger.debug("---Inside getObjects with query");
		return getCTLCRMDBObjectService(eDSACommandObject.getObjectType()).getObjects(eDSACommandObject, query);
	}

	/**
	 * Gets the objects.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @param query the query
	 * @param select the select
	 * @return the objects
	 * @throws Exception the exception
	 */
	@Override
	public final EDSACommandObject getObjects(
			EDSACommandObject eDSACommandObject, String query, String select) throws Exception {
		
		logger.debug("---Inside getObjects with query/select");
		return getCTLCRMDBObjectService(eDSACommandObject.getObjectType()).getObjects(eDSACommandObject, query, select);
	}

	/**
	 * Gets the objects.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @param query the query
	 * @param select the select
	 * @param order the order
	 * @return the objects
	 * @throws Exception the exception
	 */
	@Override
	public final EDSACommandObject getObjects(
			EDSACommandObject eDSACommandObject, String query, String select, String order) throws Exception {
		
		logger.debug("---Inside getObjects with query/select/order");
		// query, select and order are passed to the per-type service unchanged; this class does
		// not inspect them.
		return getCTLCRMDBObjectService(eDSACommandObject.getObjectType()).getObjects(eDSACommandObject, query, select, order);
	}

	/**
	 * Gets the objects count.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @return the objects count
	 * @throws Exception the exception
	 */
	@Override
	public final EDSACommandObject getObjectsCount(
			EDSACommandObject eDSACommandObject) throws Exception {
		
		logger.debug("---Inside getObjectsCount");
		// Counts use the same routing as reads, so any type accepted by getObjects is accepted
		// here too.
		return getCTLCRMDBObjectService(eDSACommandObject.getObjectType()).getObjectsCount(eDSACommandObject);
	}

	/**
	 * Gets the objects count.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @param query the query
	 * @return the objects count
	 * @throws Exception the exception
	 */
	@Override
	public final EDSACommandObject getObjectsCount(
			EDSACommandObject eDSACommandObject, String query) throws Exception {
		
		logger.debug("---Inside getObjectsCount with query");
		return getCTLCRMDBObjectService(eDSACommandObject.getObjectType()).getObjectsCount(eDSACommandObject, query);
	}

	/**
	 * Update object.
	 * 
	 * @param eDSACommandObject
	 *            the EDSA command object
	 * @return the eDSA command object
	 * @throws Exception
	 *             the exception
	 * @see com.telnelio.edsa.rest.service.basic.EDSAService
	 *      #updateObject(com.telnelio.edsa.rest.resource.EDSACommandObject)
	 */
	@Override
	public final EDSACommandObject updateObject(
			EDSACommandObject eDSACommandObject) throws Exception {
		
		logger.debug("---Inside updateObject");
		return getCTLCRMDBObjectService(eDSACommandObject.getObjectType()).updateObject(eDSACommandObject);
	}

	/**
	 * Gets the cTL crm db object service.
	 * 
	 * @param objectType the object type
	 * @return the cTL crm db object service
	 * @throws Exception the exception
	 */
	private final CTLCRMDBObjectService getCTLCRMDBObjectService(String objectType) throws Exception {
		
		CTLCRMDBObjectService cTLCRMDBObjectService = null;
		
		// Type names are matched case-insensitively against the toString of the CTLCRMObjectType
		// constants; a null objectType throws NullPointerException here.
		if(objectType.equalsIgnoreCase(CRMConstants.CTLCRMObjectType.Contact.toString())) 
		{
			// Beans are looked up by name from the Spring context on every call, so these names
			// must match the bean definitions; an unknown name throws
			// NoSuchBeanDefinitionException, and a bean of another type fails the cast with
			// ClassCastException.
			cTLCRMDBObjectService = (CTLCRMDBContactService) getApplicationContext().getBean("cTLCRMDBContactService");
		} 
		else if(objectType.equalsIgnoreCase(CRMConstants.CTLCRMObjectType.Case.toString())) 
		{
			cTLCRMDBObjectService = (CTLCRMDBCaseService) getApplicationContext().getBean("cTLCRMDBCaseService");
		} 
		else if(objectType.equalsIgnoreCase(CRMConstants.CTLCRMObjectType.FollowUp.toString())) 
		{
			cTLCRMDBObjectService = (CTLCRMDBFollowUpService) getApplicationContext().getBean("cTLCRMDBFollowUpService");
		} 
		else if(objectType.equalsIgnoreCase(CRMConstants.CTLCRMObjectType.Customer.toString())) 
		{
			cTLCRMDBObjectService = (CTLCRMDBCustomerService) getApplicationContext().getBean("cTLCRMDBCustomerService");
		} 
		else 
		{
			// Any type outside the four above ends here; the message carries code 1003 but not the
			// rejected type name.
			throw new EDSAException("1003: Not supported : Following object is not supported by Ctl CRM at EDSA");
		}
		
		// Never null, since every branch either assigns a service or throws.
		return cTLCRMDBObjectService;
		
	}
	
	/**
	 * Gets the application context.
	 * 
	 * @return the applicationContext
	 */
	private final ApplicationContext getApplicationContext() {
		// Null until Spring calls setApplicationContext, so routing before the context is set
		// throws NullPointerException.
		return applicationContext;
	}

	/**
	 * Sets the application context.
	 * 
	 * @param applicationContext the applicationContext to set
	 * @throws BeansException the beans exception
	 */
	public final void setApplicationContext(ApplicationContext applicationContext) 
			throws BeansException {
		// Spring invokes this through ApplicationContextAware when the bean is initialised; the
		// context is kept only to fetch the per-type services at call time.
		this.applicationContext = applicationContext;
	}

}
