/*
 * Holds one process-wide IContactsDAO, set through setContactFactory; getProvider returns null
 * until then.
 */
package unique.packagename.contacts;

public class ContactsDAOProvider {
	private static IContactsDAO sContactDAO;	
	
	public static void setContactFactory(IContactsDAO factory){
		sContactDAO = factory;		
	}	
	
	public static IContactsDAO getProvider(){		
		return sContactDAO;
	}

}
