package com.telnelio.edsa.rest.service.basic;

import com.telnelio.edsa.rest.resource.EDSACommandObject;

/**
 * The Interface EDSAService.
 */
public interface EDSAService 
{

	/**
	 * Creates the object.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @return the eDSA command object
	 * @throws Exception the exception
	 */
	EDSACommandObject createObject(EDSACommandObject eDSACommandObject) throws Exception ;
	
	/**
	 * Update object.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @return the eDSA command object
	 * @throws Exception the exception
	 */
	EDSACommandObject updateObject(EDSACommandObject eDSACommandObject) throws Exception ;
	
	/**
	 * Gets the objects count.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @return the objects count
	 * @throws Exception the exception
	 */
	EDSACommandObject getObjectsCount(EDSACommandObject eDSACommandObject) throws Exception;
	
	/**
	 * Gets the objects count.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @param query the query
	 * @return the objects count
	 * @throws Exception the exception
	 */
	EDSACommandObject getObjectsCount(EDSACommandObject eDSACommandObject, String query) throws Exception;
	
	/**
	 * Gets the objects.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @return the objects
	 * @throws Exception the exception
	 */
	EDSACommandObject getObjects(EDSACommandObject eDSACommandObject) throws Exception;
	
	/**
	 * Gets the objects.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @param query the query
	 * @return the objects
	 * @throws Exception the exception
	 */
	EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query) throws Exception;
	
	/**
	 * Gets the objects.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @param query the query
	 * @param select the select
	 * @return the objects
	 * @throws Exception the exception
	 */
	EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query, String select) throws Exception;
	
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
	EDSACommandObject getObjects(EDSACommandObject eDSACommandObject, String query, String select, String order) throws Exception;
	
	/**
	 * Delete object.
	 * 
	 * @param eDSACommandObject the EDSA command object
	 * @param idToBeDeleted the id to be deleted
	 * @return true, if successful
	 * @throws Exception the exception
	 */
	boolean deleteObject(EDSACommandObject eDSACommandObject, String idToBeDeleted) throws Exception ;

}
