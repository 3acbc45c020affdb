/*
 * Holds only string constants that name the fields of a contact record, plus the key for the
 * record as a whole and the version value to write. Implementing classes see them unqualified, and
 * code that reads or writes a record passes them as keys. Each is a compile-time constant, so its
 * value is copied into referencing classes when they compile, and changing a value here needs
 * those classes rebuilt too.
 */
package com.obledor.smartphone;

public interface SIFC {
				
	/**
	 * Value to store under the SIF_VERSION key, as opposed to SIF_VERSION itself, which is the
	 * key's name.
	 */
	public static final String CURRENT_SIF_VERSION =          "1.0";
	
	/**
	 * Key for the record as a whole, as distinct from the per-field keys that follow.
	 */
	public static final String ROOT_TAG =                     "contact";
	/**
	 * The keys from here to REVISION describe the record itself rather than the person it holds.
	 */
	public static final String UID =                          "Uid";
	public static final String SIF_VERSION =                  "SIFVersion";
	public static final String SUBJECT =                      "Subject";
	public static final String FILE_AS =                      "FileAs";
	public static final String FOLDER =                       "Folder";
	public static final String BODY =                         "Body";
	public static final String REVISION =                     "Revision";
			
	/**
	 * As String values, keys compare case-sensitively under equals, so FirstName and firstName
	 * would count as different keys.
	 */
	public static final String TITLE =                        "Title";
	public static final String FIRST_NAME =                   "FirstName";
	public static final String MIDDLE_NAME =                  "MiddleName";
	public static final String LAST_NAME =                    "LastName";
	public static final String SUFFIX =                       "Suffix";
	public static final String NICK_NAME =                    "NickName";
	public static final String YOMI_FIRST_NAME =              "YomiFirstName";
	public static final String YOMI_LAST_NAME =               "YomiLastName";
	public static final String YOMI_COMPANY_NAME =            "YomiCompanyName";
					
	public static final String JOB_TITLE =                    "JobTitle";
	public static final String COMPANY_NAME =             	  "CompanyName";
	public static final String DEPARTMENT =                   "Department";
	public static final String OFFICE_LOCATION =              "OfficeLocation";
					
	public static final String MANAGER_NAME =                 "ManagerName";
	public static final String ASSISTANT_NAME =               "AssistantName";
					
	/**
	 * Phone keys are split over this block and the one starting at PRIMARY_TELEPHONE_NUMBER, so a
	 * pass over all phone fields needs both.
	 */
	public static final String BUSINESS_TELEPHONE_NUMBER =    "BusinessTelephoneNumber";
	public static final String HOME_TELEPHONE_NUMBER =        "HomeTelephoneNumber";
	public static final String	MOBILE_TELEPHONE_NUMBER =     "MobileTelephoneNumber";
	public static final String BUSINESS_FAX_NUMBER =          "BusinessFaxNumber";
	public static final String HOME_FAX_NUMBER =              "HomeFaxNumber";
					
	/**
	 * Each of the three email slots has an address key and a separate type key, kept in pairs by
	 * number.
	 */
	public static final String EMAIL1_ADDRESS =               "Email1Address";
	public static final String EMAIL1_ADDRESS_TYPE =          "Email1AddressType";
	public static final String EMAIL2_ADDRESS =               "Email2Address";
	public static final String EMAIL2_ADDRESS_TYPE =          "Email2AddressType";
	public static final String EMAIL3_ADDRESS =               "Email3Address";
	public static final String EMAIL3_ADDRESS_TYPE =          "Email3AddressType";
					
	/**
	 * Five of these home-address keys hold the literal values shown, which do not follow the
	 * group-plus-field wording of the business and other groups, so matching must go through the
	 * constants rather than a name built from the group and field.
	 */
	public static final String HOME_ADDRESS_POST_OFFICE_BOX ="HomeAddressPostOfficeBox";
	public static final String HOME_ADDRESS_STREET =          "5009_f";
	public static final String HOME_ADDRESS_CITY =            "5005_f";
	public static final String HOME_ADDRESS_STATE =           "5011_f";
	public static final String HOME_ADDRESS_POSTAL_CODE =     "5012_f";
	public static final String HOME_ADDRESS_EXTENDED =        "5010_f";
	public static final String HOME_ADDRESS_COUNTRY =         "HomeAddressCountry";
					
	/**
	 * Business and other addresses each have the same seven parts, post office box through
	 * country; their room keys sit further down beside the home one.
	 */
	public static final String BUSINESS_ADDRESS_POST_OFFICE_BOX="BusinessAddressPostOfficeBox";
	public static final String BUSINESS_ADDRESS_STREET =      "BusinessAddressStreet";
	public static final String BUSINESS_ADDRESS_CITY =        "BusinessAddressCity";
	public static final String BUSINESS_ADDRESS_STATE =       "BusinessAddressState";
	public static final String BUSINESS_ADDRESS_POSTAL_CODE = "BusinessAddressPostalCode";
	public static final String BUSINESS_ADDRESS_EXTENDED =     "BusinessAddressExtended";
	public static final String BUSINESS_ADDRESS_COUNTRY =      "BusinessAddressCountry";

	public static final String OTHER_ADDRESS_POST_OFFICE_BOX ="OtherAddressPostOfficeBox";
	public static final String OTHER_ADDRESS_STREET =          "OtherAddressStreet";
	public static final String OTHER_ADDRESS_CITY =            "OtherAddressCity";
	public static final String OTHER_ADDRESS_STATE =           "OtherAddressState";
	public static final String OTHER_ADDRESS_POSTAL_CODE =     "OtherAddressPostalCode";
	public static final String OTHER_ADDRESS_EXTENDED =        "OtherAddressExtended";
	public static final String OTHER_ADDRESS_COUNTRY =         "OtherAddressCountry";
					
	/**
	 * Personal and web fields; PHOTO, BIRTHDAY and the rest are keys only, and nothing here sets a
	 * format for their values.
	 */
	public static final String WEB_PAGE =                     "WebPage";
	public static final String BUSINESS_WEB_PAGE =            "BusinessWebPage";
	public static final String HOME_WEB_PAGE =                "HomeWebPage";
	public static final String PROFESSION =                   "Profession";
	public static final String PHOTO =                        "Photo";
	public static final String SPOUSE =                       "Spouse";
	public static final String CHILDREN =                     "Children";
	public static final String BIRTHDAY =                     "Birthday";
	public static final String ANNIVERSARY =                  "Anniversary";
	public static final String HOBBY =                        "Hobby";
	public static final String GENDER =                       "Gender";
					
	/**
	 * The constant name and its value differ in wording, so search by constant when tracing uses
	 * of this field.
	 */
	public static final String INSTANT_MESSENGER =            "IMAddress";
				
	/**
	 * Record-level classification keys, kept apart from the person fields above.
	 */
	public static final String CATEGORIES =                   "Categories";
	public static final String IMPORTANCE =                   "Importance";
	public static final String SENSITIVITY =                  "Sensitivity";
	public static final String LANGUAGE =                     "Language";
	
	/**
	 * Keys from here to the end extend the earlier groups with second numbers, rooms, labels and
	 * extra emails; no two keys in the interface share a value, so a reverse lookup from value to
	 * constant finds at most one.
	 */
	public static final String PRIMARY_TELEPHONE_NUMBER =     "PrimaryTelephoneNumber";
	public static final String BUSINESS2_TELEPHONE_NUMBER =   "Business2TelephoneNumber";
	public static final String HOME2_TELEPHONE_NUMBER =       "Home2TelephoneNumber";
	public static final String MOBILE_HOME_TELEPHONE_NUMBER = "MobileHomeTelephoneNumber";
	public static final String MOBILE2_TELEPHONE_NUMBER =     "Mobile2TelephoneNumber";
	public static final String ASSISTANT_TELEPHONE_NUMBER =   "AssistantTelephoneNumber";
	public static final String BUSINESS2_WEB_PAGE =           "Business2WebPage";
	public static final String HOME_ADDRESS_ROOM =            "HomeAddressRoom";
	public static final String BUSINESS_ADDRESS_ROOM =        "BusinessAddressRoom";
	public static final String OTHER_ADDRESS_ROOM =           "OtherAddressRoom";
	public static final String BUSINESS2_FAX_NUMBER =         "Business2FaxNumber";
	public static final String HOME2_FAX_NUMBER =             "Home2FaxNumber";
	public static final String OTHER_FAX_NUMBER =             "OtherFaxNumber";
	public static final String OTHER2_FAX_NUMBER =            "Other2FaxNumber";
	public static final String OTHER_TELEPHONE_NUMBER =       "OtherTelephoneNumber";
	public static final String OTHER2_TELEPHONE_NUMBER =      "Other2TelephoneNumber";
	public static final String COUNTRY_CODE =                 "CountryCode";
	public static final String CAR_TELEPHONE_NUMBER =         "CarTelephoneNumber";
	/**
	 * These three email keys are named by place rather than by slot number, so they stand beside
	 * the Email1 to Email3 pairs instead of replacing them.
	 */
	public static final String EMAIL_ADDRESS_BUSINESS =       "EmailAddressBusiness";
	public static final String EMAIL_ADDRESS_HOME =           "EmailAddressHome";
	public static final String EMAIL_ADDRESS_OTHER =          "EmailAddressOther";
	public static final String PAGER_NUMBER =                 "PagerNumber";
	public static final String TELEX_NUMBER =                 "TelexNumber";
	public static final String BUSINESS_LABEL =               "BusinessLabel";
	public static final String HOME_LABEL =                	  "HomeLabel";
	public static final String OTHER_LABEL =                  "OtherLabel";
	public static final String ORGANIZATIONAL_ID_NUMBER =     "OrganizationalIDNumber";
	public static final String MOBILE_BUSINESS_TELEPHONE_NUMBER = "MobileBusinessTelephoneNumber";
	public static final String MOBILE2_HOME_TELEPHONE_NUMBER =      "Mobile2HomeTelephoneNumber";
	public static final String CALLBACK_TELEPHONE_NUMBER =          "CallbackTelephoneNumber";
	public static final String RADIO_TELEPHONE_NUMBER =              "RadioTelephoneNumber";
	public static final String COMPANY_MAIN_TELEPHONE_NUMBER =     "CompanyMainTelephoneNumber";
	public static final String COMPUTER_NETWORK_NAME =              "ComputerNetworkName";
	public static final String JOB2_TITLE =              "Job2Title";
	public static final String MOBILE2_BUSINESS_TELEPHONE_NUMBER =      "Mobile2BusinessTelephoneNumber";
	public static final String INITIALS =                     "Initials";
	public static final String MILEAGE =                     "Mileage";
	public static final String TIMEZONE =                     "Timezone";
	public static final String PAGER2_NUMBER =               "Pager2Number";
	public static final String DESCRIPTION =                    "Description";
	public static final String COMPANIES =                    "Companies";
	/**
	 * Position in the interface carries no meaning, so a new key can go in any group; keeping its
	 * value distinct preserves one-to-one lookup.
	 */
	public static final String NAME =                    "Name";
	

}
