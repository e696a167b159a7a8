package com.jalvatra.contacts;

/**
 * Interface to be implemented by account classes for allowing to store them
 * along with contacts to combine them later with IContact while applying to
 * specific criteria.
 * 
 * @see IContact
 * 
 */
public interface IAccount {

	/**
	 * Get account id.
	 * @return id
	 */
	String getId();
	
	/**
	 * Get account name.
	 * @return name
	 */
	String getName();
	
	/**
	 * Get account display name.
	 * @return display name.
	 */
	String getDisplayName();
	
	/**
	 * Typically used to distinguish between devices accounts and accounts from external services.
	 * Check AccountsType.
	 * 
	 * @return account type.
	 */
	String getType();
}
