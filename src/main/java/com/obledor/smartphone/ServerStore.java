/*
 * Wraps each remote SOAP operation the app uses in a Java method that builds a ksoap2 request,
 * adds the shared security code and the caller's fields, and passes it to sendRequest, which posts
 * it and turns the reply into a plain string. Most operations come as a pair: a short overload
 * fills in the device id from getDeviceId and, for some, the app id resource and a language code
 * from getLang, then calls the long overload that builds the request. sendRequest picks the server
 * by the stored country and carries a cookie jar and a remembered redirect address from call to
 * call.
 */
package com.obledor.smartphone;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.URLUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * getInstance hands out one lazily made instance, but the constructor is public, so other
 * instances can exist; each has its own cookies, lastURL and mPrefs, while deviceId is static and
 * shared by all of them.
 */
public class ServerStore {

 /**
  * Sent as the "securityCode" property on nearly every request; checkSession and testSession build
  * requests without it.
  */
 private static final String SECURITY_CODE = "YOUR_SECURITY_CODE";

 /**
  * Sent as the "ver" property only by the operations that add it; others, such as getPhoneKey,
  * markList or getSubjects, send no version at all.
  */
 private static final int VER = 4;

 /**
  * Each action is NAMESPACE followed by an operation name, and the long overload that uses it
  * builds its SoapObject with that same name, so the two must change together; login, for example,
  * pairs this constant with "loginNewDevice3".
  */
 private static final String SOAP_ACTION_LOGIN = "http://soap.example/loginNewDevice3";

 private static final String SOAP_ACTION_NEW_DEVICE = "http://soap.example/connectNewDevice2";
 
 private static final String SOAP_ACTION_CONNECT_BY_EMAIL = "http://soap.example/connectByEmail";

 private static final String SOAP_ACTION_UPDATE_PHONE_NUMBER = "http://soap.example/updatePhoneNumber";

 private static final String SOAP_ACTION_SMS_SEND_NEW_DEVICE = "http://soap.example/smsSendNewDevice";

 private static final String SOAP_ACTION_GET_PHONE_KEY = "http://soap.example/getPhoneKey";

 private static final String SOAP_ACTION_GET_LIST_TOP = "http://soap.example/getListTop";

 private static final String SOAP_ACTION_GET_CONTACT = "http://soap.example/getContact";

 private static final String SOAP_ACTION_GET_INTO_GROUP_LIST = "http://soap.example/intoGroupList";

 private static final String SOAP_ACTION_GET_INTO_LIST = "http://soap.example/intoList";

 private static final String SOAP_ACTION_GET_SEARCH_LIST = "http://soap.example/searchList";

 private static final String SOAP_ACTION_GET_BACK_LIST = "http://soap.example/backList";

 private static final String SOAP_ACTION_CANCEL_SEARCH = "http://soap.example/cancelSearch";

 private static final String SOAP_ACTION_GET_CONTACTS_FOR_UPDATE = "http://soap.example/getContactsForUpdate";

 private static final String SOAP_ACTION_GET_PRIVACY_FOR_UPDATE = "http://soap.example/getPrivacyForUpdate";

 private static final String SOAP_ACTION_GET_PERSONAL_DATA = "http://soap.example/getPersonalData";

 private static final String SOAP_ACTION_UPDATE_PRIVACY = "http://soap.example/updatePrivacy";

 private static final String SOAP_ACTION_UPDATE_CONTACTS = "http://soap.example/updateContacts";

 private static final String SOAP_ACTION_GET_ORGS_LIST = "http://soap.example/getOrgsList2";

 private static final String SOAP_ACTION_GET_CORONA_LINK = "http://soap.example/getCoronaLink";

 private static final String SOAP_ACTION_CHECK_SESSION = "http://soap.example/checkSession";

 private static final String SOAP_ACTION_CHECK_CODE = "http://soap.example/checkCode2";
 
 private static final String SOAP_ACTION_CHECK_EMAIL_CODE = "http://soap.example/checkEmailCode";

 private static final String SOAP_ACTION_UPDATE_DEVICE_DETAILS = "http://soap.example/updateDeviceDetails2";

 private static final String SOAP_ACTION_IS_ALIVE = "http://soap.example/isAlive2";

 private static final String SOAP_ACTION_SEND_MESSAGE = "http://soap.example/sendMessage4";

 private static final String SOAP_ACTION_GET_SENT = "http://soap.example/getSent";

 private static final String SOAP_ACTION_GET_MESSAGES = "http://soap.example/getMessages2";
 
 private static final String SOAP_ACTION_GET_NOTIFICATIONS = "http://soap.example/getNotifications2";

 private static final String SOAP_ACTION_GET_SUBSCRIPTION_PLANS = "http://soap.example/getSubscriptionsPlans";
 
 private static final String SOAP_ACTION_UPDATE_CURRENT_SUBSCRIPTION_PLAN_STATUS = "http://soap.example/updateCurrentSubscriptionPlanStatus";
 
 private static final String SOAP_ACTION_SAVE_ANDROID_PURCHASED_SUBSCRIPTION = "http://soap.example/saveAndroidPurchasedSubscription";

 private static final String SOAP_ACTION_GET_CLASSES_LIST = "http://soap.example/getClassesOfTeacher";

 private static final String SOAP_ACTION_START_A_NEW_LESSON = "http://soap.example/startANewLesson";

 private static final String SOAP_ACTION_GET_MISSING_STUDENTS = "http://soap.example/getMissingStudents";

 private static final String SOAP_ACTION_GET_RANDOM_STUDENTS_TO_CHECK = "http://soap.example/getRandomStudentsToCheck";
 
 private static final String SOAP_ACTION_UPDATE_STUDENT_ATTENDANCE_WITHOUT_PIN = "http://soap.example/updateStudentAttendanceWithoutPin";

 private static final String SOAP_ACTION_GET_PREV_LESSONS_OF_TEACHER = "http://soap.example/getPrevLessonsOfTeacher";

 private static final String SOAP_ACTION_GET_PREV_ATTENDANCE_OF_STUDENTS = "http://soap.example/getPrevAttendanceOfStudents";

 private static final String SOAP_ACTION_IS_TEACHER = "http://soap.example/isTeacher";

 private static final String SOAP_ACTION_UPDATE_LESSON_STATUS = "http://soap.example/updateLessonStatus";

 private static final String SOAP_ACTION_UPDATE_LESSON_IS_ACTIVE = "http://soap.example/updateLessonIsActive";

 private static final String SOAP_ACTION_CHECK_FOR_CORRECT_PIN = "http://soap.example/checkForCorrectPin";

 private static final String SOAP_ACTION_LOGIN_BY_CONTACT_ID = "http://soap.example/loginByContactId";

 private static final String SOAP_ACTION_LOGIN_BY_USERNAME = "http://soap.example/loginByUsername2";
 
 private static final String SOAP_ACTION_GET_SUBJECTS = "http://soap.example/getSubjects";
 
 private static final String SOAP_ACTION_PREP_LIST_FOR_MARKING = "http://soap.example/prepListForMarking";
 
 private static final String SOAP_ACTION_MARK_LIST = "http://soap.example/markList";
 
 private static final String SOAP_ACTION_FILTER_LIST = "http://soap.example/filterList";
 
 private static final String SOAP_ACTION_GET_CHECKED_NUMBER = "http://soap.example/getCheckedNumber";
 
 private static final String SOAP_ACTION_GET_CREDIT_STATUS = "http://soap.example/getCreditStatus";
 
 private static final String SOAP_ACTION_GET_SELECTED_PHONES = "http://soap.example/getSelectedPhones";
 
 private static final String SOAP_ACTION_GET_SELECTED_EMAILS = "http://soap.example/getSelectedEmails";

 private static final String SOAP_ACTION_SEND_MESSAGE_TO_SUPPORT = "http://soap.example/sendMessageToSupport2";

 private static final String SOAP_ACTION_SMS_TEXT_TO_CHARGE = "http://soap.example/smsTextToCharge";
 
 private static final String SOAP_ACTION_NOTIFY_MANAGEMENT = "http://soap.example/notifyManagement";
 
 private static final String SOAP_ACTION_GET_NOTIFIABLE_ORGS = "http://soap.example/getNotifiableOrgs";
  
 /**
  * sendRequest compares the action against this constant to give error reports a 5 second timeout
  * and to return at once when a report itself fails, so a failed report never calls reportError
  * again.
  */
 private static final String SOAP_ACTION_REPORT_ERROR = "http://soap.example/reportError";
  
 private static final String SOAP_ACTION_CHANGE_DEVICE_ID = "http://soap.example/changeDeviceId";

 private static final String SOAP_ACTION_GET_SENDERS = "http://soap.example/getSenders";

 private static final String SOAP_ACTION_UPDATE_NOTIFICATION = "http://soap.example/updateNotification3";

 private static final String SOAP_ACTION_LOAD_MESSAGE_BODY = "http://soap.example/loadMessageBody";

 /**
  * Fully qualified class name, used as the Log tag by sendRequest and loadMessageBody.
  */
 private static String LOG_TAG = ServerStore.class.getName();
 
 /**
  * Set on the first getInstance call and then returned by every later call for the life of the
  * process.
  */
 private static ServerStore inst = null;
 
 /**
  * Matches the prefix of every SOAP_ACTION constant; ksoap2 puts the request element in this
  * namespace while the action string goes out separately with the call.
  */
 private static final String NAMESPACE="http://soap.example/";

 /**
  * Static, so the id that getDeviceId loads or creates once is reused by every instance until the
  * process ends; null means it has not been loaded yet.
  */
 private static String deviceId = null;

 /**
  * Null until a redirect has been followed; after that, every request from this instance goes
  * straight to the redirected address instead of the configured server URL.
  */
 private String lastURL = null;

 /**
  * Maps a cookie name to its whole "name=value" text taken from Set-Cookie reply headers; a later
  * cookie with the same name replaces the earlier one, and sendRequest joins all stored values
  * into one cookie header per request.
  */
 private Hashtable<String,String> cookies = new Hashtable<String,String>();
 
 /**
  * Loaded on demand by whichever of sendRequest, getDeviceId or getLang runs first, and then kept
  * for this instance.
  */
 private Preferences mPrefs;

 /**
  * In milliseconds, so 60 seconds; used for normal requests and for the retry after a redirect.
  */
 private static final int HTTP_TIMEOUT = 60000;

 public ServerStore() {
  // Starting with no remembered redirect makes the first sendRequest use the server URL from the
  // resources.
  lastURL = null;
 }
 
 /**
  * Synchronized so two threads calling at the same moment get the same instance instead of each
  * creating one.
  */
 public static synchronized ServerStore getInstance() {
  if (inst == null)
   inst = new ServerStore();
  return inst;
 }
     
 /**
  * Reads the app id from the string resources and the device id from getDeviceId, then delegates
  * to the full overload.
  */
 public String login (Context context, String userid, String password) {
  String appId = context.getResources().getString(R.string.app_id);
  return login (context, userid, password,getDeviceId(context), appId);
 }

 /**
  * Unlike the other operations, the password is URL-encoded as UTF-8 before it is added, so "a
  * b&c" is sent as "a+b%26c"; any exception while building the request makes the method return "".
  */
 public String login (Context context, String userid, String password, String deviceId, String appId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "loginNewDevice3");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", URLEncoder.encode(password, "UTF-8"));
   request.addProperty("deviceId", deviceId);
   request.addProperty("deviceType", "Android");
   request.addProperty("appId", appId);
   // Sent as an empty string here and in several other operations.
   request.addProperty("ffu1", "");
   return sendRequest(context, request, SOAP_ACTION_LOGIN);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and app id, then delegates to the full overload.
  */
 public String connectNewDevice (Context context, String phoneNumber) {
  String appId = context.getResources().getString(R.string.app_id);
  return connectNewDevice(context, phoneNumber, getDeviceId(context), appId);
 }

 /**
  * Sends the phone number with this device's id and the app id; the result is whatever sendRequest
  * returns, or "" if building the request throws.
  */
 public String connectNewDevice (Context context, String phoneNumber, String deviceId, String appId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "connectNewDevice2");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("phoneNumber", phoneNumber);
   request.addProperty("deviceId", deviceId);
   request.addProperty("appId", appId);
   request.addProperty("ffu1", "");
   return sendRequest(context, request, SOAP_ACTION_NEW_DEVICE);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Besides the device id and app id, adds a language code from getLang, so a stored language of
  * "he" sends "HE".
  */
 public String connectByEmail (Context context, String emailAddress) {
  String appId = context.getResources().getString(R.string.app_id);
  String lang = getLang(context);
  return connectByEmail(context, emailAddress, getDeviceId(context), appId, lang);
 }

 /**
  * Same pattern as connectNewDevice, but keyed by an email address and carrying the language code.
  */
 public String connectByEmail (Context context, String emailAddress, String deviceId, String appId, String lang) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "connectByEmail");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("emailAddress", emailAddress);
   request.addProperty("deviceId", deviceId);
   request.addProperty("appId", appId);
   request.addProperty("lang", lang);
   return sendRequest(context, request, SOAP_ACTION_CONNECT_BY_EMAIL);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in only the device id; this operation sends no app id and no language.
  */
 public String smsSendNewDevice (Context context, String phoneNumber) {
  return smsSendNewDevice(context, phoneNumber, getDeviceId(context));
 }

 /**
  * Sends the phone number and device id with the version; the returned string is the stripped
  * server result or a failure string from sendRequest.
  */
 public String smsSendNewDevice (Context context, String phoneNumber, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "smsSendNewDevice");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("phoneNumber", phoneNumber);
   request.addProperty("deviceId", deviceId);
   return sendRequest(context, request, SOAP_ACTION_SMS_SEND_NEW_DEVICE);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates; the password is passed along as given.
  */
 public String updatePhoneNumber (Context context, String existingUsername, String existingPassword, String prevPhoneNumber, String newPhoneNumber) {
  return updatePhoneNumber(context, existingUsername, existingPassword, prevPhoneNumber, newPhoneNumber, getDeviceId(context));
 }

 /**
  * Sends the existing credentials together with the old and new numbers; the password goes out
  * without the URL encoding that login applies.
  */
 public String updatePhoneNumber (Context context, String existingUsername, String existingPassword, String prevPhoneNumber, String newPhoneNumber, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "updatePhoneNumber");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("existingUsername", existingUsername);
   request.addProperty("existingPassword", existingPassword);
   request.addProperty("prevPhoneNumber", prevPhoneNumber);
   request.addProperty("newPhoneNumber", newPhoneNumber);
   request.addProperty("deviceId", deviceId);
   return sendRequest(context, request, SOAP_ACTION_UPDATE_PHONE_NUMBER);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getPhoneKey (Context context, String userid, String password) {
  return getPhoneKey(context, userid, password, getDeviceId(context));
 }

 /**
  * Sends credentials and device id with no "ver" field, unlike login and the update operations.
  */
 public String getPhoneKey (Context context, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getPhoneKey");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   return sendRequest(context, request, SOAP_ACTION_GET_PHONE_KEY);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getListTop (Context context, String userid, String password) {
  return getListTop(context, userid, password, getDeviceId(context));
 }

 /**
  * Built exactly like getPhoneKey apart from the operation name, so the two differ only in what
  * the server returns.
  */
 public String getListTop (Context context, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getListTop");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   return sendRequest(context, request, SOAP_ACTION_GET_LIST_TOP);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates; contactId is a long here, while the similar intoList
  * takes a String objectId.
  */
 public String intoGroupList (Context context, String userid, String password, long contactId) {
  return intoGroupList(context, userid, password, getDeviceId(context), contactId);
 }

 /**
  * The numeric contactId is added as a long property after the credentials and device id.
  */
 public String intoGroupList (Context context, String userid, String password, String deviceId, long contactId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "intoGroupList");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("contactId", contactId);
   return sendRequest(context, request, SOAP_ACTION_GET_INTO_GROUP_LIST);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String intoList (Context context, String userid, String password, String objectId) {
  return intoList(context, userid, password, getDeviceId(context), objectId);
 }

 /**
  * Sends the objectId as text along with the credentials and device id.
  */
 public String intoList (Context context, String userid, String password, String deviceId, String objectId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "intoList");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("objectId", objectId);
   return sendRequest(context, request, SOAP_ACTION_GET_INTO_LIST);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String backList (Context context, String userid, String password) {
  return backList(context, userid, password, getDeviceId(context));
 }

 /**
  * Takes no object id; the request holds only the credentials and device id, so the server alone
  * decides which list to step back to.
  */
 public String backList (Context context, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "backList");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   return sendRequest(context, request, SOAP_ACTION_GET_BACK_LIST);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String searchList (Context context, String userid, String password, String textToSearch) {
  return searchList(context, userid, password, getDeviceId(context), textToSearch);
 }

 /**
  * The search text is added unchanged as "textToSearch"; an empty string is sent as it is.
  */
 public String searchList (Context context, String userid, String password, String deviceId, String textToSearch) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "searchList");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("textToSearch", textToSearch);
   return sendRequest(context, request, SOAP_ACTION_GET_SEARCH_LIST);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String cancelSearch (Context context, String userid, String password) {
  return cancelSearch(context, userid, password, getDeviceId(context));
 }

 /**
  * Carries the same fields as backList, differing only in the operation name.
  */
 public String cancelSearch (Context context, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "cancelSearch");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   return sendRequest(context, request, SOAP_ACTION_CANCEL_SEARCH);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getContact (Context context, String userid, String password, String objectId) {
  return getContact(context, userid, password, getDeviceId(context), objectId);
 }

 /**
  * Sends the objectId with the credentials; the reply is returned exactly as sendRequest strips
  * it.
  */
 public String getContact (Context context, String userid, String password, String deviceId, String objectId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getContact");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("objectId", objectId);
   return sendRequest(context, request, SOAP_ACTION_GET_CONTACT);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Adds the language code from getLang and the device id, then delegates.
  */
 public String getContactsForUpdate (Context context, String userid, String password) {
  String lang = getLang(context);
  return getContactsForUpdate(context, userid, password, getDeviceId(context), lang);
 }

 /**
  * Includes both "ver" and "lang", so the server knows the protocol version and the language for
  * its reply.
  */
 public String getContactsForUpdate (Context context, String userid, String password, String deviceId, String lang) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getContactsForUpdate");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("lang", lang);
   return sendRequest(context, request, SOAP_ACTION_GET_CONTACTS_FOR_UPDATE);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Adds the language code and device id, then delegates; contactsXML is passed through without
  * change.
  */
 public String updateContacts (Context context, String userid, String password, String contactsXML) {
  String lang = getLang(context);
  return updateContacts(context, userid, password, getDeviceId(context), contactsXML, lang);
 }

 /**
  * The contacts XML string goes out as one property; any escaping of it is left to ksoap2's
  * serialization.
  */
 public String updateContacts (Context context, String userid, String password, String deviceId, String contactsXML, String lang) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "updateContacts");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("contactsXML", contactsXML);
   request.addProperty("lang", lang);
   return sendRequest(context, request, SOAP_ACTION_UPDATE_CONTACTS);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Adds the language code and device id, then delegates.
  */
 public String getPrivacyForUpdate (Context context, String userid, String password) {
  String lang = getLang(context);
  return getPrivacyForUpdate(context, userid, password, getDeviceId(context), lang);
 }

 /**
  * Same fields as getContactsForUpdate under a different operation name.
  */
 public String getPrivacyForUpdate (Context context, String userid, String password, String deviceId, String lang) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getPrivacyForUpdate");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("lang", lang);
   return sendRequest(context, request, SOAP_ACTION_GET_PRIVACY_FOR_UPDATE);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Adds the language code and device id, then delegates; privacyXML is passed through without
  * change.
  */
 public String updatePrivacy (Context context, String userid, String password, String privacyXML) {
  String lang = getLang(context);
  return updatePrivacy(context, userid, password, getDeviceId(context), privacyXML, lang);
 }

 /**
  * Mirrors updateContacts, sending the privacy XML as one property.
  */
 public String updatePrivacy (Context context, String userid, String password, String deviceId, String privacyXML, String lang) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "updatePrivacy");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("privacyXML", privacyXML);
   request.addProperty("lang", lang);
   return sendRequest(context, request, SOAP_ACTION_UPDATE_PRIVACY);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getPersonalData (Context context, String userid, String password) {
  return getPersonalData(context, userid, password, getDeviceId(context));
 }

 /**
  * Sends version, credentials and device id only.
  */
 public String getPersonalData (Context context, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getPersonalData");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   return sendRequest(context, request, SOAP_ACTION_GET_PERSONAL_DATA);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getOrgsList (Context context, String userid, String password) {
  return getOrgsList(context, userid, password, getDeviceId(context));
 }

 /**
  * Sends version, credentials and device id to "getOrgsList2".
  */
 public String getOrgsList (Context context, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getOrgsList2");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   return sendRequest(context, request, SOAP_ACTION_GET_ORGS_LIST);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Has no device-id overload; the request carries only the version and credentials.
  */
 public String getClassesList (Context context, String userid, String password) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getClassesOfTeacher");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   return sendRequest(context, request, SOAP_ACTION_GET_CLASSES_LIST);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Takes no credentials; the teacher, class list, hours and class name are all sent as strings.
  */
 public String startANewLesson (Context context, String teacherId, String classListId, String classHours, String className) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "startANewLesson");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("teacherId", teacherId);
   request.addProperty("classListId", classListId);
   request.addProperty("classHours", classHours);
   request.addProperty("className", className);
   return sendRequest(context, request, SOAP_ACTION_START_A_NEW_LESSON);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Sends only the version and the given id.
  */
 public String getMissingStudents (Context context, String id) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getMissingStudents");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("id", id);
   return sendRequest(context, request, SOAP_ACTION_GET_MISSING_STUDENTS);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * The count of students to check goes out as an int property next to the id.
  */
 public String getRandomStudentsToCheck (Context context, String id, int randomOfCheckedStudents) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getRandomStudentsToCheck");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("id", id);
   request.addProperty("randomOfCheckedStudents", randomOfCheckedStudents);
   return sendRequest(context, request, SOAP_ACTION_GET_RANDOM_STUDENTS_TO_CHECK);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }
 
 /**
  * Gives the server reply, so the screens can tell a failed update.
  */
 public String updateStudentAttendanceWithoutPin (Context context, String id, String studentId, String attendanceInt) {
  // Every argument is added as a String property, including attendanceInt.
  try {
   SoapObject request = new SoapObject(NAMESPACE, "updateStudentAttendanceWithoutPin");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("id", id);
   request.addProperty("studentId", studentId);
   request.addProperty("attendanceInt", attendanceInt);
   return sendRequest(context, request, SOAP_ACTION_UPDATE_STUDENT_ATTENDANCE_WITHOUT_PIN);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Sends only the version and credentials, with no device id.
  */
 public String getPrevLessonsOfTeacher (Context context, String userid, String password) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getPrevLessonsOfTeacher");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   return sendRequest(context, request, SOAP_ACTION_GET_PREV_LESSONS_OF_TEACHER);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Sends only the version and the given id, like getMissingStudents.
  */
 public String getPrevAttendanceOfStudents (Context context, String id) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getPrevAttendanceOfStudents");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("id", id);
   return sendRequest(context, request, SOAP_ACTION_GET_PREV_ATTENDANCE_OF_STUDENTS);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Sends the version and credentials; the caller reads the role from the returned string.
  */
 public String isTeacher (Context context, String userid, String password) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "isTeacher");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   return sendRequest(context, request, SOAP_ACTION_IS_TEACHER);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * The flag is a boxed Boolean and is added as the "isRegisteringOpen" property beside the id.
  */
 public String updateLessonStatus (Context context, Boolean isRegisteringOpen, String id) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "updateLessonStatus");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("isRegisteringOpen", isRegisteringOpen);
   request.addProperty("id", id);
   return sendRequest(context, request, SOAP_ACTION_UPDATE_LESSON_STATUS);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Same shape as updateLessonStatus, but the flag goes out as "isActive".
  */
 public String updateLessonIsActive (Context context, Boolean isActive, String id) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "updateLessonIsActive");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("isActive", isActive);
   request.addProperty("id", id);
   return sendRequest(context, request, SOAP_ACTION_UPDATE_LESSON_IS_ACTIVE);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Sends the PIN together with the credentials and version.
  */
 public String checkForCorrectPin (Context context, String userid, String password, String pin) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "checkForCorrectPin");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("pin", pin);
   return sendRequest(context, request, SOAP_ACTION_CHECK_FOR_CORRECT_PIN);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String loginByContactId (Context context, String userid, String password, String contactId) {
  return loginByContactId(context, userid, password, getDeviceId(context), contactId);
 }

 /**
  * Sends no "ver" field; the contact id travels as text.
  */
 public String loginByContactId (Context context, String userid, String password, String deviceId, String contactId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "loginByContactId");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("contactId", contactId);
   return sendRequest(context, request, SOAP_ACTION_LOGIN_BY_CONTACT_ID);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String loginByUsername (Context context, String userid, String password, String username) {
  return loginByUsername(context, userid, password, getDeviceId(context), username);
 }

 /**
  * Unlike loginByContactId, this adds "ver" and targets "loginByUsername2".
  */
 public String loginByUsername (Context context, String userid, String password, String deviceId, String username) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "loginByUsername2");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("username", username);
   return sendRequest(context, request, SOAP_ACTION_LOGIN_BY_USERNAME);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates, passing both channel flags through.
  */
 public String getSubjects (Context context, String userid, String password, String ownerUsername, boolean isEmail, boolean isSMS) {
  return getSubjects(context, userid, password, getDeviceId(context), ownerUsername, isEmail, isSMS);
 }

 /**
  * The two booleans are added as separate properties, so both true, both false or one of each all
  * reach the server unchanged.
  */
 public String getSubjects (Context context, String userid, String password, String deviceId, String ownerUsername, boolean isEmail, boolean isSMS) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getSubjects");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("ownerUsername", ownerUsername);
   request.addProperty("isEmail", isEmail);
   request.addProperty("isSMS", isSMS);
   return sendRequest(context, request, SOAP_ACTION_GET_SUBJECTS);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String prepListForMarking (Context context, String userid, String password, String objectIds, boolean isEmail, boolean isSMS, String subjectId) {
  return prepListForMarking(context, userid, password, getDeviceId(context), objectIds, isEmail, isSMS, subjectId);
 }

 /**
  * objectIds is one string rather than a list; "ffu1" and "ffu2" are always sent empty.
  */
 public String prepListForMarking (Context context, String userid, String password, String deviceId, String objectIds, boolean isEmail, boolean isSMS, String subjectId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "prepListForMarking");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("objectIds", objectIds);
   request.addProperty("isEmail", isEmail);
   request.addProperty("isSMS", isSMS);
   request.addProperty("subjectId", subjectId);
   request.addProperty("ffu1", "");
   request.addProperty("ffu2", "");
   return sendRequest(context, request, SOAP_ACTION_PREP_LIST_FOR_MARKING);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getCheckedNumber (Context context, String userid, String password, String objectIds) {
  return getCheckedNumber(context, userid, password, getDeviceId(context), objectIds);
 }

 /**
  * Sends the same objectIds string form as prepListForMarking.
  */
 public String getCheckedNumber (Context context, String userid, String password, String deviceId, String objectIds) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getCheckedNumber");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("objectIds", objectIds);
   return sendRequest(context, request, SOAP_ACTION_GET_CHECKED_NUMBER);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Has no device-id overload; only the credentials are sent.
  */
 public String getCreditStatus (Context context, String userid, String password) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getCreditStatus");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   return sendRequest(context, request, SOAP_ACTION_GET_CREDIT_STATUS);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Sends the message body with the credentials and no device id.
  */
 public String smsTextToCharge (Context context, String userid, String password, String body) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "smsTextToCharge");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("body", body);
   return sendRequest(context, request, SOAP_ACTION_SMS_TEXT_TO_CHARGE);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String markList (Context context, String userid, String password, String objectId, boolean markIt) {
  return markList(context, userid, password, getDeviceId(context), objectId, markIt);
 }

 /**
  * markIt is added as a boolean, so one operation both marks and unmarks an object.
  */
 public String markList (Context context, String userid, String password, String deviceId, String objectId, boolean markIt) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "markList");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("objectId", objectId);
   request.addProperty("markIt", markIt);
   return sendRequest(context, request, SOAP_ACTION_MARK_LIST);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String filterList (Context context, String userid, String password, String objectIds, String markType) {
  return filterList(context, userid, password, getDeviceId(context), objectIds, markType);
 }

 /**
  * Sends the object ids and the mark type as strings.
  */
 public String filterList (Context context, String userid, String password, String deviceId, String objectIds, String markType) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "filterList");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("objectIds", objectIds);
   request.addProperty("markType", markType);
   return sendRequest(context, request, SOAP_ACTION_FILTER_LIST);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getSelectedPhones (Context context, String userid, String password, String nodeIds) {
  return getSelectedPhones(context, userid, password, getDeviceId(context), nodeIds);
 }

 /**
  * Same shape as getSelectedEmails, differing only in the operation name.
  */
 public String getSelectedPhones (Context context, String userid, String password, String deviceId, String nodeIds) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getSelectedPhones");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("nodeIds", nodeIds);
   return sendRequest(context, request, SOAP_ACTION_GET_SELECTED_PHONES);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getSelectedEmails (Context context, String userid, String password, String nodeIds) {
  return getSelectedEmails(context, userid, password, getDeviceId(context), nodeIds);
 }

 /**
  * Sends the node ids string with the credentials and device id.
  */
 public String getSelectedEmails (Context context, String userid, String password, String deviceId, String nodeIds) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getSelectedEmails");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("nodeIds", nodeIds);
   return sendRequest(context, request, SOAP_ACTION_GET_SELECTED_EMAILS);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }
 
 /**
  * Fills in the device id and passes every other argument through in the same order.
  */
 public String sendMessage (Context context, String userid, String password, String nodeIds,
   String perform, int replyOption, String subject, String body, String attachmentsStr, String imagesStr, long delayByMillis) {
  return sendMessage(context, userid, password, getDeviceId(context), nodeIds, perform, replyOption, subject, body, attachmentsStr, imagesStr, delayByMillis);
 }

 /**
  * Adds all eleven message fields in order; the delay is a long count of milliseconds and the
  * attachments and images go out as strings.
  */
 public String sendMessage (Context context, String userid, String password, String deviceId, String nodeIds,
   String perform, int replyOption, String subject, String body, String attachmentsStr, String imagesStr, long delayByMillis) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "sendMessage4");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("nodeIds", nodeIds);
   request.addProperty("perform", perform);
   request.addProperty("replyOption", replyOption);
   request.addProperty("subject", subject);
   request.addProperty("body", body);
   request.addProperty("attachmentsStr", attachmentsStr);
   request.addProperty("imagesStr", imagesStr);
   request.addProperty("delayByMillis", delayByMillis);
   return sendRequest(context, request, SOAP_ACTION_SEND_MESSAGE);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }
 
 /**
  * Needs no credentials; fills in the device id and app id before delegating.
  */
 public String sendMessageToSupport (Context context, String fromName, String fromPhoneNumber, String fromEmail, String fromOrg, String subject, String text) {
  String appId = context.getResources().getString(R.string.app_id);
  return sendMessageToSupport(context, fromName, fromPhoneNumber, fromEmail, fromOrg, getDeviceId(context), subject, text, appId);
 }

 /**
  * In this overload deviceId sits between fromOrg and subject, so the order of the arguments
  * matters when calling it directly.
  */
 public String sendMessageToSupport (Context context, String fromName, String fromPhoneNumber, String fromEmail, String fromOrg, String deviceId, String subject, String text, String appId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "sendMessageToSupport2");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("fromName", fromName);
   request.addProperty("fromPhoneNumber", fromPhoneNumber);
   request.addProperty("fromEmail", fromEmail);
   request.addProperty("fromOrg", fromOrg);
   request.addProperty("deviceId", deviceId);
   request.addProperty("subject", subject);
   request.addProperty("text", text);
   request.addProperty("appId", appId);
   request.addProperty("ffu1", "");
   return sendRequest(context, request, SOAP_ACTION_SEND_MESSAGE_TO_SUPPORT);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and app id, then delegates with the other nine fields unchanged.
  */
 public String notifyManagement (Context context, String userid, String password,
   String fromName, String fromPhoneNumber, String fromEmail, String toOrg, String content, String imageStr, String location) {
  String appId = context.getResources().getString(R.string.app_id);
  return notifyManagement(context, userid, password, getDeviceId(context), fromName, fromPhoneNumber, fromEmail, toOrg, content, imageStr, location, appId);
 }

 /**
  * The image and location are sent as strings, and "ffu1" is sent empty.
  */
 public String notifyManagement (Context context, String userid, String password, String deviceId,
   String fromName, String fromPhoneNumber, String fromEmail, String toOrg, String content, String imageStr, String location, String appId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "notifyManagement");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("fromName", fromName);
   request.addProperty("fromPhoneNumber", fromPhoneNumber);
   request.addProperty("fromEmail", fromEmail);
   request.addProperty("toOrg", toOrg);
   request.addProperty("content", content);
   request.addProperty("imageStr", imageStr);
   request.addProperty("location", location);
   request.addProperty("appId", appId);
   request.addProperty("ffu1", "");
   return sendRequest(context, request, SOAP_ACTION_NOTIFY_MANAGEMENT);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and app id, then delegates.
  */
 public String getNotifiableOrgs (Context context, String userid, String password) {
  String appId = context.getResources().getString(R.string.app_id);
  return getNotifiableOrgs(context, userid, password, getDeviceId(context), appId);
 }

 /**
  * Sends version, credentials, device id, app id and an empty "ffu1".
  */
 public String getNotifiableOrgs (Context context, String userid, String password, String deviceId, String appId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getNotifiableOrgs");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("appId", appId);
   request.addProperty("ffu1", "");
   return sendRequest(context, request, SOAP_ACTION_GET_NOTIFIABLE_ORGS);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }
 
 /**
  * Adds the language code and device id, then delegates.
  */
 public String getCoronaLink (Context context, String userid, String password) {
  String lang = getLang(context);
  return getCoronaLink (context, userid, password, getDeviceId(context), lang);
 }

 /**
  * Same fields as getContactsForUpdate, so the reply can follow the user's language.
  */
 public String getCoronaLink (Context context, String userid, String password, String deviceId, String lang) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getCoronaLink");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("lang", lang);
   return sendRequest(context, request, SOAP_ACTION_GET_CORONA_LINK);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * The request has no properties at all; only the cookies stored from earlier replies go with it.
  */
 public String checkSession (Context context) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "checkSession");
   return sendRequest(context, request, SOAP_ACTION_CHECK_SESSION);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Like checkSession, but the action string is written out here instead of coming from a constant.
  */
 public String testSession (Context context) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "testSession");
   return sendRequest(context, request, "http://soap.example/testSession");
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Posts one request and reduces the reply to a string: on success, the text between the first
  * "result=" and the last ";;"; on transport failure, a whole "result=failure;reason=...;;"
  * string; "" when the markers are missing; null when a redirect page cannot be parsed.
  */
 private String sendRequest(Context context, SoapObject request, String soapAction) {
  if (mPrefs == null) mPrefs = Preferences.getPreferences(context);
  String serverHost, serverURL;
  // A missing country reads as "", which like any value other than "US" selects the IL host and
  // URL.
  final String myCountry = mPrefs.getPreferences().getString("Country", "");
  if (myCountry.equals("US")) {
   serverHost = context.getResources().getString(R.string.server_host_us);
   serverURL = context.getResources().getString(R.string.server_url_us);
  } else {
   serverHost = context.getResources().getString(R.string.server_host_il);
   serverURL = context.getResources().getString(R.string.server_url_il);
  }
  List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
  List<HeaderProperty> headerPropertiesSent = new ArrayList<HeaderProperty>();

  // Error reports get 5 seconds so a failing report never holds the caller for the full 60.
  int timeout;
  if (soapAction.equals(SOAP_ACTION_REPORT_ERROR)) timeout = 5000; 
  else timeout = HTTP_TIMEOUT;

  HttpTransportSE transport;
  // The "?AspxAutoDetectCookieSupport=1" query is removed from the configured URL before the first
  // call; later calls reuse lastURL, which had it removed when it was saved.
  if (lastURL == null) {
   String url = serverURL.replace("?AspxAutoDetectCookieSupport=1", "");
   transport = new HttpTransportSE(url, timeout);
  }
  else
   transport = new HttpTransportSE(lastURL, timeout);
  try {
   // Builds a SOAP 1.1 envelope with ksoap2's dotNet flag set and the request as its body.
   final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
   envelope.dotNet = true;
   envelope.setOutputSoapObject(request);

   try {
    transport.debug = false;
    // Joins every stored cookie into one "cookie" header: the first value creates the header and
    // each later value is appended after ";", so two stored cookies "A=1" and "B=2" become
    // "A=1;B=2", in Hashtable enumeration order.
    for (Enumeration<String> e = cookies.elements(); e.hasMoreElements(); ) {
     String cookieValue = e.nextElement();
     String cookieHeader = "cookie";
     String values = "";
     if (headerPropertiesSent.size() > 0) {
      for (int i = 0; i < headerPropertiesSent.size(); i++) {
       if (headerPropertiesSent.get(i).getKey().equals(cookieHeader)) {
        values = headerPropertiesSent.get(i).getValue();
        values += ";" + cookieValue;
        headerPropertiesSent.set(i, new HeaderProperty(cookieHeader, values));
        // Clearing the value marks it as merged, so the check below does not add a second header.
        cookieValue = null;
        break;
       }
      }
     }
     if (cookieValue != null)
      headerPropertiesSent.add(new HeaderProperty(cookieHeader, cookieValue));
    }
    // Returns the reply's HTTP headers, which are scanned for cookies further down.
    headers = transport.call(soapAction, envelope, headerPropertiesSent);
   }
   catch (Exception e) {
    // A failing error report returns here, before the reportError calls below, so it cannot report
    // its own failure.
    if (soapAction.equals(SOAP_ACTION_REPORT_ERROR))
     return "Failure";
    if (e.getMessage() != null)
     Log.e(LOG_TAG, "Connection exception message:" + e.getMessage(), e);
    // The raw reply text decides which failure applies: none gives "no connection", a page without
    // "Object moved to" gives "connection problem", and a redirect page is retried.
    final String dump = transport.responseDump;
    if (dump == null) {
     Log.e(LOG_TAG, "Connection exception and no dump");
     if (e.getMessage() != null)
      reportError(context, e.getMessage());
     // Unlike a successful reply, which is returned with "result=" and ";;" removed, this failure
     // string keeps both.
     return "result=failure;reason=no connection;;";
    }
    else {
     String prefixRedirect = "Object moved to";
     if (dump.indexOf(prefixRedirect) < 0) {
      Log.e(LOG_TAG, "Connection exception and other dump:" + dump);
      if (e.getMessage() != null)
       reportError(context, e.getMessage());
      return "result=failure;reason=connection problem;;";
     }
     else {
      // the server answered with a redirect page; retry at the address given in its href
      final String prefix = "href=";
      // Takes the text between the quotes after href=: with a dump containing <a
      // href="/svc/x.asmx%3fa">, startAt moves past "href=" and the opening quote, and endAt stops
      // one character before ">", giving /svc/x.asmx%3fa.
      int startAt = dump.indexOf(prefix);
      if (startAt < 0)
       return null;
      startAt += prefix.length() + 1;
      int endAt = dump.indexOf(">", startAt) - 1;
      if (endAt < 0)
       return null;
      byte pageNameArr[] = dump.substring(startAt, endAt).getBytes();
      // Percent-decodes the extracted bytes, so /svc/x.asmx%3fa becomes /svc/x.asmx?a before it is
      // appended to the server host.
      byte decodedArr[] = URLUtil.decode(pageNameArr);
      String pageName = new String(decodedArr);
      String newUrl = serverHost + pageName;
      // The retry always uses the 60 second timeout; if it throws, the outer catch returns the
      // connection-problem string and lastURL stays unchanged.
      final HttpTransportSE secondTransport = new HttpTransportSE(newUrl, HTTP_TIMEOUT);
      secondTransport.debug = false;
      headers = secondTransport.call(soapAction, envelope, headerPropertiesSent);
      
      // Saved only after the retry succeeds, so later requests from this instance skip the
      // redirect.
      lastURL = newUrl;
      lastURL = lastURL.replace("?AspxAutoDetectCookieSupport=1", "");
     }
    }
   }
   // Only the part before the first ";" of each Set-Cookie value is kept, so "SID=abc; path=/"
   // stores "SID=abc" under key "SID"; a value starting with "=" or lacking one is ignored.
   for (final HeaderProperty property : headers) {
    if (property.getKey() != null && property.getKey().equalsIgnoreCase("set-cookie")) {
     final String[] cookieParts = property.getValue().split(";");
     if (cookieParts.length > 0) {
      final String cookie = cookieParts[0];
      final int index = cookie.indexOf("=");
      if (index > 0) {
       final String key = cookie.substring(0, index);
       cookies.put(key, cookie);
      }
     }
    }
   }
   // A reply that is not a SoapPrimitive throws here and ends in the connection-problem string
   // from the outer catch.
   final SoapPrimitive rs = (SoapPrimitive)envelope.getResponse();
   final String results = rs.toString();
   String prefix = "result=";
   // With a reply of "result=ok;id=7;;" the prefix is skipped and the text up to the last ";;" is
   // returned, giving "ok;id=7".
   int startAt = results.indexOf(prefix);
   if (startAt < 0)
    return "";
   startAt += prefix.length();
   final String rest = results.substring(startAt);
   final String endString = ";;";
   int endAt = rest.lastIndexOf(endString);
   if (endAt < 0)
    return "";
   return rest.substring(0, endAt);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  // Reached when building the envelope, the redirect retry or reading the reply throws.
  return "result=failure;reason=connection problem;;";
 }
 
 
 /**
  * Fills in the device id and app id, then delegates.
  */
 public String validateNewDevice(Context context, String phoneNumber, String code) {
  String appId = context.getResources().getString(R.string.app_id);
  return validateNewDevice(context, phoneNumber, getDeviceId(context), code, appId);
 }
 
 /**
  * Sends the received code with the phone number and device id to "checkCode2".
  */
 public String validateNewDevice(Context context, String phoneNumber, String deviceId, String code, String appId) {
    try {
     SoapObject request = new SoapObject(NAMESPACE, "checkCode2");
     request.addProperty("securityCode", SECURITY_CODE);
     request.addProperty("ver", VER);
     request.addProperty("phoneNumber", phoneNumber);
     request.addProperty("deviceId", deviceId);
     request.addProperty("code", code);
     request.addProperty("appId", appId);
     request.addProperty("ffu1", "");
     return sendRequest(context, request, SOAP_ACTION_CHECK_CODE);
    }
    catch (Exception e) {
     e.printStackTrace();
    }
    return "";
   }

 /**
  * Fills in the device id, app id and language code, then delegates.
  */
 public String checkEmailCode(Context context, String emailAddress, String code, String loginContactId) {
  String appId = context.getResources().getString(R.string.app_id);
  String lang = getLang(context);
  return checkEmailCode(context, emailAddress, getDeviceId(context), code, loginContactId, appId, lang);
 }
 
 /**
  * Sends the email code with the login contact id, app id and language.
  */
 public String checkEmailCode(Context context, String emailAddress, String deviceId, String code, String loginContactId, String appId, String lang) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "checkEmailCode");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("emailAddress", emailAddress);
   request.addProperty("deviceId", deviceId);
   request.addProperty("code", code);
   request.addProperty("loginContactId", loginContactId);
   request.addProperty("appId", appId);
   request.addProperty("lang", lang);
   return sendRequest(context, request, SOAP_ACTION_CHECK_EMAIL_CODE);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }
 
 /**
  * Fills in the device id and app id, then delegates.
  */
 public String updateRegistrationId(Context context, String phoneNumber, String values) {
    String appId = context.getResources().getString(R.string.app_id);
    return updateRegistrationId(context, phoneNumber, getDeviceId(context), values, appId);
   }

   /**
    * The keyword is always "AndroidRegistrationId", so the values string is stored on the server
    * under that one key.
    */
   public String updateRegistrationId(Context context, String phoneNumber, String deviceId, String values, String appId) {
    try {
     SoapObject request = new SoapObject(NAMESPACE, "updateDeviceDetails2");
     request.addProperty("securityCode", SECURITY_CODE);
     request.addProperty("ver", VER);
     request.addProperty("phoneNumber", phoneNumber);
     request.addProperty("deviceId", deviceId);
     request.addProperty("keywords", "AndroidRegistrationId");
     request.addProperty("values", values);
     request.addProperty("appId", appId);
     request.addProperty("ffu1", "");
     return sendRequest(context, request, SOAP_ACTION_UPDATE_DEVICE_DETAILS);
    }
    catch (Exception e) {
     e.printStackTrace();
    }
    return "";
   }

 /**
  * Fills in the device id and app id, then delegates.
  */
 public String isAlive(Context context, String phoneNumber) {
  String appId = context.getResources().getString(R.string.app_id);
  return isAlive(context, phoneNumber, getDeviceId(context), appId);
 }

 /**
  * Sends the phone number, device id and app id with an empty "ffu1".
  */
 public String isAlive(Context context, String phoneNumber, String deviceId, String appId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "isAlive2");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("phoneNumber", phoneNumber);
   request.addProperty("deviceId", deviceId);
   request.addProperty("appId", appId);
   request.addProperty("ffu1", "");
   return sendRequest(context, request, SOAP_ACTION_IS_ALIVE);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getMessagesXML (Context context, long since, String userid, String password, String readMessagesId, String deletedMessagesId) {
  return getMessagesXML (context, since, userid, password, readMessagesId, deletedMessagesId, getDeviceId(context));
 }

 /**
  * since is sent as a long, and the read and deleted id lists are sent as given.
  */
 public String getMessagesXML (Context context, long since, String userid, String password, String readMessagesId, String deletedMessagesId, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getMessages2");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("since", since);
   request.addProperty("readMessagesId", readMessagesId);
   request.addProperty("deletedMessagesId", deletedMessagesId);
   // The whole reply is logged before and after Utility.decodeHtml, and the decoded form is
   // returned.
   String response = sendRequest(context, request, SOAP_ACTION_GET_MESSAGES);
   Utility.logLargeString("Before response:" + response);
   response = Utility.decodeHtml(response);
   Utility.logLargeString("After response:" + response);
   return response;
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getSentXML (Context context, long since, String userid, String password) {
  return getSentXML (context, since, userid, password, getDeviceId(context));
 }

 /**
  * Like getMessagesXML without the read and deleted lists, and the reply is decoded without
  * logging.
  */
 public String getSentXML (Context context, long since, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getSent");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("since", since);
   String response = sendRequest(context, request, SOAP_ACTION_GET_SENT);
   response = Utility.decodeHtml(response);
   return response;
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String loadMessageBody (Context context, String stampPrefix, String stampSuffix, String userid, String password) {
  return loadMessageBody (context, stampPrefix, stampSuffix, userid, password, getDeviceId(context));
 }

 public String loadMessageBody (Context context, String stampPrefix, String stampSuffix, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "loadMessageBody");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   // The stamp is the two parts joined by "-", so "12" and "34" become "12-34".
   request.addProperty("stamp", stampPrefix + "-" + stampSuffix);
   Log.d(LOG_TAG, "     loadMessageBody:Stamp:" + stampPrefix + "-" + stampSuffix);
   String response = sendRequest(context, request, SOAP_ACTION_LOAD_MESSAGE_BODY);
   response = Utility.decodeHtml(response);
   return response;
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getSendersXML (Context context, String userid, String password) {
  return getSendersXML(context, userid, password, getDeviceId(context));
 }

 public String getSendersXML(Context context, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getSenders");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   String response = sendRequest(context, request, SOAP_ACTION_GET_SENDERS);
   // The stripped reply is passed through Uri.decode before returning; failure strings pass
   // through the same step.
   response = Uri.decode(response);
   return response;
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getNotificationsXML (Context context, String userid, String password) {
  return getNotificationsXML (context, userid, password, getDeviceId(context));
 }

 /**
  * Unlike getSendersXML, the reply is returned without any decoding.
  */
 public String getNotificationsXML(Context context, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getNotifications2");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   return sendRequest(context, request, SOAP_ACTION_GET_NOTIFICATIONS);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }
 
 /**
  * Fills in the device id and passes the other ten settings through unchanged.
  */
 public String updateNotification(Context context, String userid, String password,
   int subjectId, boolean subscribed, String contactIds, int notificationId, int soundId, int vibrateId, int planStatus, String perform) {
  return updateNotification(context, userid, password, getDeviceId(context),
    subjectId, subscribed, contactIds, notificationId, soundId, vibrateId, planStatus, perform);
 }

 public String updateNotification(Context context, String userid, String password, String deviceId,
   int subjectId, boolean subscribed, String contactIds, int notificationId, int soundId, int vibrateId, int planStatus, String perform) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "updateNotification3");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("subjectId", subjectId);
   // The Java parameter "subscribed" goes out under the property name "isSubscribed".
   request.addProperty("isSubscribed", subscribed);
   request.addProperty("contactIds", contactIds);
   request.addProperty("notificationId", notificationId);
   request.addProperty("soundId", soundId);
   request.addProperty("vibrateId", vibrateId);
   request.addProperty("planStatus", planStatus);
   request.addProperty("perform", perform);
   String response = sendRequest(context, request, SOAP_ACTION_UPDATE_NOTIFICATION);
   response = Uri.decode(response);
   return response;
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Fills in the device id and delegates.
  */
 public String getSubscriptionsPlansXML (Context context, String userid, String password) {
  return getSubscriptionsPlansXML(context, userid, password, getDeviceId(context));
 }
 
 /**
  * Sends credentials and device id, and passes the reply through Uri.decode.
  */
 public String getSubscriptionsPlansXML(Context context, String userid, String password, String deviceId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "getSubscriptionsPlans");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   String response = sendRequest(context, request, SOAP_ACTION_GET_SUBSCRIPTION_PLANS);
   response = Uri.decode(response);
   return response;
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }
 
 /**
  * Fills in the device id and delegates.
  */
 public String updateCurrentSubscriptionPlanStatusXML (Context context, String userid, String password, String orgUsername, int newStatus) {
  return updateCurrentSubscriptionPlanStatusXML (context, userid, password, getDeviceId(context), orgUsername, newStatus);
 }
 
 /**
  * The new status goes out as an int with the organisation's username, and the reply is passed
  * through Uri.decode.
  */
 public String updateCurrentSubscriptionPlanStatusXML (Context context, String userid, String password, String deviceId, String orgUsername, int newStatus) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "updateCurrentSubscriptionPlanStatus");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("orgUsername", orgUsername);
   request.addProperty("newStatus", newStatus);
   String response = sendRequest(context, request, SOAP_ACTION_UPDATE_CURRENT_SUBSCRIPTION_PLAN_STATUS);
   response = Uri.decode(response);
   return response;
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }
 
 /**
  * Fills in the device id and delegates.
  */
 public String saveAndroidPurchasedSubscriptionXML (Context context, String userid, String password, String productId, String signedData) {
  return saveAndroidPurchasedSubscriptionXML (context, userid, password, getDeviceId(context), productId, signedData);
 }
 
 public String saveAndroidPurchasedSubscriptionXML (Context context, String userid, String password, String deviceId, String productId, String signedData) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "saveAndroidPurchasedSubscription");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("userid", userid);
   request.addProperty("password", password);
   request.addProperty("deviceId", deviceId);
   request.addProperty("productId", productId);
   // The signed purchase data goes out under the property name "receipt".
   request.addProperty("receipt", signedData);
   String response = sendRequest(context, request, SOAP_ACTION_SAVE_ANDROID_PURCHASED_SUBSCRIPTION);
   response = Uri.decode(response);
   return response;
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }
 
 /**
  * Has no short overload; getDeviceId calls it with the old and new ids directly, so it never asks
  * getDeviceId again.
  */
 public String changeDeviceId (Context context, String oldDeviceId, String phoneNumber, String deviceId, String appId) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "changeDeviceId");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("ver", VER);
   request.addProperty("oldDeviceId", oldDeviceId);
   request.addProperty("phoneNumber", phoneNumber);
   request.addProperty("deviceId", deviceId);
   request.addProperty("appId", appId);
   return sendRequest(context, request, SOAP_ACTION_CHANGE_DEVICE_ID);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Builds "35" followed by 13 digits, one per Build field, each being that field's length modulo
  * 10, so a 12-character board value adds a 2; because the expression starts with a String, every
  * remainder is appended as text rather than summed, giving 15 characters.
  */
 public String oldGetDeviceId() {
  return "35" +
     Build.BOARD.length()%10 + Build.BRAND.length()%10 + 
     Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + 
     Build.DISPLAY.length()%10 + Build.HOST.length()%10 + 
     Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + 
     Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + 
     Build.TAGS.length()%10 + Build.TYPE.length()%10 + 
     Build.USER.length()%10;
 }
 
 /**
  * Loads the id once into the static field; a stored id that is empty or lacks "-" is replaced by
  * a new one from getTheDeviceId, which always contains "-", so the replacement happens at most
  * once per install.
  */
 public String getDeviceId(Context context) {
  if (deviceId == null) {
   if (mPrefs == null) mPrefs = Preferences.getPreferences(context);
   deviceId = mPrefs.getPreferences().getString("DeviceId", "");
   if (deviceId.length() == 0 || deviceId.indexOf("-") < 0) {
    // With nothing stored, the Build-based id from oldGetDeviceId stands in as the old id sent to
    // the server.
    String oldDeviceId = deviceId;
    if (oldDeviceId.length() == 0)
     oldDeviceId = oldGetDeviceId();
    deviceId = getTheDeviceId(context);
    // commit writes the new id synchronously, so it is saved before the server is told about the
    // change.
    mPrefs.getPreferences().edit().putString("DeviceId", deviceId).commit();
    String phoneNumber = mPrefs.getPreferences().getString("phoneNumber", "");
    if (phoneNumber.length() > 0) { //this is an existing device so change its deviceId
     String appId = context.getResources().getString(R.string.app_id);
     // The static field already holds the new id here, and changeDeviceId receives both ids
     // directly.
     changeDeviceId(context, oldDeviceId, phoneNumber, deviceId, appId);
    }
   }
  }
  return deviceId;
 }
 
 /**
  * Its failures return "Failure" from sendRequest's catch without calling reportError again.
  */
 public String reportError(Context context, String errorMessage) {
  try {
   SoapObject request = new SoapObject(NAMESPACE, "reportError");
   request.addProperty("securityCode", SECURITY_CODE);
   request.addProperty("appId", errorMessage);
   return sendRequest(context, request, SOAP_ACTION_REPORT_ERROR);
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  return "";
 }

 /**
  * Joins serial, IMEI and Android id with "-" where present, so "ABC", "Unknown" and "f00" give
  * "ABC-Unknown-f00".
  */
 public String getTheDeviceId(Context context) {
  String deviceId = oldGetDeviceId();
  String imei = null, serialNum = null;
  TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
  // Each lookup catches NoSuchMethodError for APIs this Android version lacks and any Exception,
  // so a missing permission or a null manager only leaves imei null.
  try {
   imei = tm.getDeviceId();
  } catch (NoSuchMethodError err) {
  } catch (Exception err) {
  }
  // Only tried when the earlier lookup gave nothing, so the first id found wins.
  if (imei == null) {
   try {
    imei = tm.getImei();
   } catch (NoSuchMethodError err) {
   } catch (Exception err) {
   }
  }
  if (imei == null) {
   try {
    imei = tm.getMeid();
   } catch (NoSuchMethodError err) {
   } catch (Exception err) {
   }
  }
  // From here imei is never null, so the IMEI slot always takes part in the id.
  if (imei == null)
   imei = "Unknown";
  String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  // Build.SERIAL is read only above API level 8; on older versions serialNum stays null and is
  // skipped.
  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
   serialNum = Build.SERIAL;
  
  StringBuilder idBuilder = new StringBuilder();
  if (serialNum != null)
   idBuilder.append(serialNum);
  if (imei != null) {
   if (idBuilder.length() > 0)
    idBuilder.append("-");
   idBuilder.append(imei);
  }
  if (androidId != null) {
   if (idBuilder.length() > 0)
    idBuilder.append("-");
   idBuilder.append(androidId);
  }
  // Falls back to the Build-based id only when every part appended so far was empty.
  if (idBuilder.length() == 0)
   idBuilder.append(deviceId);
  // An id made of a single part gets "-" and a random UUID, so "123" becomes "123-" followed by
  // the UUID; the "-" is what getDeviceId checks for.
  if (idBuilder.toString().indexOf("-") < 0) {
   idBuilder.append("-");
   idBuilder.append(UUID.randomUUID().toString());
  }
  
  return idBuilder.toString();
 }
 
 /**
  * Loads the preferences if needed and defers to the static overload.
  */
 private String getLang(Context context) {
  if (mPrefs == null) mPrefs = Preferences.getPreferences(context);
  return getLang(mPrefs);
 }
 
 /**
  * Maps "he" to "HE" and "en_US" to "EN"; any other stored language, including the default
  * "Default", is decided by country.
  */
 public static String getLang(Preferences mPrefs) {
  final String lang = mPrefs.getPreferences().getString("Language", "Default");
  if (lang.equals("he"))
   return "HE";
  else if (lang.equals("en_US"))
   return "EN";
  else {
   // As in sendRequest, only "US" counts as the US; any other or missing country gives "HE".
   final String myCountry = mPrefs.getPreferences().getString("Country", "");
   if (myCountry.equals("US"))
    return "EN";
   else
    return "HE";
  }
 }
 
}
