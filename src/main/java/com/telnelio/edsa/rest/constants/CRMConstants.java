/*
 * Groups the enums used to route requests. Object types from the path are compared
 * case-insensitively with these constant names, so renaming a constant changes which URL it
 * answers.
 */
package com.telnelio.edsa.rest.constants;

/**
 * Constants shared by the services. Object types are matched case-insensitively against the
 * toString of these constants.
 */
public final class CRMConstants {

	private CRMConstants() {
	}

	/** Who sends the request. */
	public enum UserType {
		Tenant, Agent
	}

	/** Object types served from LDAP. */
	public enum CTLLDAPObjectType {
		AgentSkills, QueueSkills, Schedules
	}

	/** Object types served from the CTL CRM tables and the direct DB. */
	public enum CTLCRMObjectType {
		/**
		 * EDSAObjectService sends OLTP, OLAP, OLTPRCDG and CtlAttachments to the direct DB
		 * factory; Contact, Case, FollowUp and Customer go to the CRM factory.
		 */
		Contact, Case, FollowUp, Customer, OLTP, OLAP, OLTPRCDG, CtlAttachments
	}

	/** Object types served by the FBMC IVR service. */
	public enum FBMCObjectType {
		ValidateUser, ChangePin
	}

	/** CTL CRM objects that hold attachments. */
	public enum CtlAttachmentCRMObjectType {
		Case, Followup, FAQ, Draft
	}
}
