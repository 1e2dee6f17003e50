/*
 * Turns JSON response objects into role-specific login detail objects and holds the session data
 * those objects share. Each static parser looks for a top-level "data" object (parseUserDetails
 * goes one level further into "responseData") and deserializes the "user" block with Gson. It then
 * picks StudentLoginDetails, ParentLoginDetails, TutorLoginDetails or GuestLoginDetails by
 * comparing the user's type with AppConstants.UserRole values, and fills the common fields through
 * the setters below and the role fields through subtype setters. The parsers differ in which keys
 * they demand: parseLoginDetails needs settings, organization and tokens, parseUserDetailsV2 needs
 * only tokens, and parseUserDetails needs neither but wants settings for every role except guest.
 * A key missing from the has() guards, or a user type matching no role, yields null.
 */
package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.common.acceptance.PermissionAcceptance;
import co.valmera.app.data.model.signups.CountryResponse;
import co.valmera.app.utils.AppConstants;

import com.google.gson.Gson;

import utils.ViewUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Base type of the four role subclasses built by the parsers; an instance they build keeps
 * notificationCount at -1, and on two of the three paths permissionAcceptance stays null, unless a
 * caller sets them later.
 */
public class UserLoginDetails {

  /**
   * Key names looked up inside the "data" object by the static parsers; parseUserDetails and the
   * role branches also spell several keys as string literals instead.
   */
  private static final String COUNTRY_KEY = "countryList";
  private static final String USER_CREATED_DATE = "userCreatedDate";
  private static final String USER_KEY = "user";
  private static final String USER_SETTINGS_KEY = "userSettings";
  private static final String ORG_KEY = "organization";
  private static final String TOKEN_KEY = "token";
  private static final String REFRESH_TOKEN_KEY = "refreshToken";
  private static final String TOKEN_EXPIRY_TIME_KEY = "tokenExpiryTime";
  private static final String NOTIFICATION_COUNT = "notificationCount";
  private static final String PERMISSION_ACCEPTANCE_KEY = "acceptance";

  /**
   * The annotations map JSON keys to fields when Gson reads this class directly; the static
   * parsers do not do that and fill these fields through the setters.
   */
  @Expose
  @SerializedName("user")
  private UserBaseModel user;
  @Expose
  @SerializedName("userSettings")
  private UserSettings userSettings;
  @Expose
  @SerializedName("organization")
  private OrganizationDetails organizationDetails;
  @Expose
  @SerializedName("token")
  private String token;
  @Expose
  @SerializedName("refreshToken")
  private String refreshToken;
  @Expose
  @SerializedName("tokenExpiryTime")
  private String tokenExpiryTime;
  @Expose
  @SerializedName("userCreatedDate")
  private String userCreatedDate;
  /**
   * Starts at -1 so a value exists when no parser or JSON key supplies one; parseNotificationCount
   * reports NO for it unless it equals the YES value.
   */
  @Expose
  @SerializedName("notificationCount")
  private int notificationCount = -1;
  /**
   * Filled only by parseUserDetails, from the optional "acceptance" block; the other two parsers
   * leave it null.
   */
  @Expose
  @SerializedName("acceptance")
  private PermissionAcceptance permissionAcceptance;

  /**
   * Returns the "countryList" array under "data" as CountryResponse objects, or null when either
   * key is missing; an empty JSON array gives an empty list. getAsJsonArray throws if countryList
   * exists but is not an array.
   */
  @SuppressWarnings("unchecked")
  public static ArrayList<CountryResponse> parseCountryList(JsonObject jsonObject) {
    ArrayList<CountryResponse> countryList = null;
    JsonObject dataFormParams;
    if (jsonObject.has("data")) {
      dataFormParams = jsonObject.getAsJsonObject("data");
      if (dataFormParams.has(COUNTRY_KEY)) {
        // The TypeToken keeps the element type that erasure would drop, so Gson builds
        // CountryResponse objects rather than generic maps.
        Type ORGANIZATION_DETAILS_TYPE = new com.google.gson.reflect.TypeToken<ArrayList<CountryResponse>>() {
        }.getType();
        countryList = new Gson().fromJson(dataFormParams.getAsJsonArray(COUNTRY_KEY), ORGANIZATION_DETAILS_TYPE);
      }
    }
    return countryList;
  }

  /**
   * Collapses the organization's notification-panel flag to two outcomes: the YES value passes
   * through and every other value becomes NO. organizationDetails must not be null, since its
   * getter is called right away.
   */
  public static int parseIsNotificationEnabled(OrganizationDetails organizationDetails) {
    if (organizationDetails.getIsNotificationPanel() == AppConstants.TriState.YES.getValue()) {
      return AppConstants.TriState.YES.getValue();
    } else {
      return AppConstants.TriState.NO.getValue();
    }
  }

  /**
   * Same two-way collapse as parseIsNotificationEnabled, applied to the voice-notes flag; any
   * value but YES gives NO.
   */
  public static int parseIsVoiceNotesEnabled(OrganizationDetails organizationDetails) {
    if (organizationDetails.getIsVoiceNotes() == AppConstants.TriState.YES.getValue()) {
      return AppConstants.TriState.YES.getValue();
    } else {
      return AppConstants.TriState.NO.getValue();
    }
  }

  /**
   * Main login parser. It needs all six of user, userSettings, organization, token, refreshToken
   * and tokenExpiryTime under "data", or it returns null. Each role branch then needs its own keys
   * present as well: get() returns null for an absent key, and calling isJsonNull() on that
   * throws. Only guestId is checked for absence.
   */
  public static UserLoginDetails parseLoginDetails(JsonObject jsonObject) {
    UserLoginDetails userLoginDetails = null;
    JsonObject dataFormParams;
    // One Gson instance serves every nested block deserialized in this call.
    Gson gson = new Gson();
    if (jsonObject.has("data")) {
      dataFormParams = jsonObject.getAsJsonObject("data");
      if (dataFormParams.has(USER_KEY) && dataFormParams.has(USER_SETTINGS_KEY) &&
              dataFormParams.has(ORG_KEY) && dataFormParams.has(TOKEN_KEY) &&
              dataFormParams.has(REFRESH_TOKEN_KEY) && dataFormParams.has(TOKEN_EXPIRY_TIME_KEY)) {
        UserBaseModel user = gson.fromJson(dataFormParams.getAsJsonObject(USER_KEY), UserBaseModel.class);
        UserSettings settings = gson.fromJson(dataFormParams.getAsJsonObject(USER_SETTINGS_KEY), UserSettings.class);
        OrganizationDetails organizationDetails = gson.fromJson(dataFormParams.getAsJsonObject(ORG_KEY), OrganizationDetails.class);
        // has() in the guard only proves a key exists, so a key present with a JSON null value is
        // turned into a Java null here rather than read as a string.
        String token = dataFormParams.get(TOKEN_KEY).isJsonNull() ? null : dataFormParams.get(TOKEN_KEY).getAsString();
        String refreshToken = dataFormParams.get(REFRESH_TOKEN_KEY).isJsonNull() ? null : dataFormParams.get(REFRESH_TOKEN_KEY).getAsString();
        String tokenExpiryTime = dataFormParams.get(TOKEN_EXPIRY_TIME_KEY).isJsonNull() ? null : dataFormParams.get(TOKEN_EXPIRY_TIME_KEY).getAsString();

        // Roles are matched by numeric value; a type outside the four branches leaves the result
        // null even though every required key was present.
        if (user.getType() == AppConstants.UserRole.STUDENT.getValue()) {
          userLoginDetails = new StudentLoginDetails();
          userLoginDetails.setUser(user);
          userLoginDetails.setUserSettings(settings);
          userLoginDetails.setOrganizationDetails(organizationDetails);
          userLoginDetails.setToken(token);
          userLoginDetails.setRefreshToken(refreshToken);
          userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
          ((StudentLoginDetails) userLoginDetails).setCourse(dataFormParams.get("course").isJsonNull() ? null : dataFormParams.get("course").getAsString());
          ((StudentLoginDetails) userLoginDetails).setInstitution(dataFormParams.get("institution").isJsonNull() ? null : dataFormParams.get("institution").getAsString());
          // getUserCreatedDate gives null when userCreatedDate is absent or null, so this key is
          // optional for every role.
          userLoginDetails.setUserCreatedDate(getUserCreatedDate(dataFormParams));
          ((StudentLoginDetails) userLoginDetails).setStudentId(dataFormParams.get("studentId").isJsonNull() ? -1 : dataFormParams.get("studentId").getAsInt());
          // Parents are typed as UserBaseModel; a missing parents key makes getAsJsonArray return
          // null and Gson then returns a null list, while a non-array value makes getAsJsonArray
          // throw.
          Type PARENT_DETAILS_TYPE = new com.google.gson.reflect.TypeToken<ArrayList<UserBaseModel>>() {
          }.getType();
          ((StudentLoginDetails) userLoginDetails).setParents((ArrayList<UserBaseModel>) gson.fromJson(dataFormParams.getAsJsonArray("parents"), PARENT_DETAILS_TYPE));
        } else if (user.getType() == AppConstants.UserRole.PARENT.getValue()) {
          // Parent branch: a JSON-null parentId is stored as -1, and children go through the same
          // TypeToken step as the student's parents but typed as StudentBaseModel.
          userLoginDetails = new ParentLoginDetails();
          userLoginDetails.setUser(user);
          userLoginDetails.setUserSettings(settings);
          userLoginDetails.setOrganizationDetails(organizationDetails);
          userLoginDetails.setToken(token);
          userLoginDetails.setRefreshToken(refreshToken);
          userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
          userLoginDetails.setUserCreatedDate(getUserCreatedDate(dataFormParams));
          ((ParentLoginDetails) userLoginDetails).setParentId(dataFormParams.get("parentId").isJsonNull() ? -1 : dataFormParams.get("parentId").getAsInt());
          Type CHILDREN_DETAILS_TYPE = new com.google.gson.reflect.TypeToken<ArrayList<StudentBaseModel>>() {
          }.getType();
          ((ParentLoginDetails) userLoginDetails).setChildren((ArrayList<StudentBaseModel>) gson.fromJson(dataFormParams.getAsJsonArray("children"), CHILDREN_DETAILS_TYPE));
        } else if (user.getType() == AppConstants.UserRole.TUTOR.getValue()) {
          // Tutor branch: JSON-null numeric fields (tutorId, experience, premiumStatus) become -1
          // and JSON-null text or expiry fields become null; premiumExpiry is read as a long.
          userLoginDetails = new TutorLoginDetails();
          userLoginDetails.setUser(user);
          userLoginDetails.setUserSettings(settings);
          userLoginDetails.setOrganizationDetails(organizationDetails);
          userLoginDetails.setToken(token);
          userLoginDetails.setRefreshToken(refreshToken);
          userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
          ((TutorLoginDetails) userLoginDetails).setTutorId(dataFormParams.get("tutorId").isJsonNull() ? -1 : dataFormParams.get("tutorId").getAsInt());
          ((TutorLoginDetails) userLoginDetails).setQualification(dataFormParams.get("qualification").isJsonNull() ? null : dataFormParams.get("qualification").getAsString());
          ((TutorLoginDetails) userLoginDetails).setExperience(dataFormParams.get("experience").isJsonNull() ? -1 : dataFormParams.get("experience").getAsInt());
          ((TutorLoginDetails) userLoginDetails).setPremiumExpiry(dataFormParams.get("premiumExpiry").isJsonNull() ? null : dataFormParams.get("premiumExpiry").getAsLong());
          ((TutorLoginDetails) userLoginDetails).setPremiumStatus(dataFormParams.get("premiumStatus").isJsonNull() ? -1 : dataFormParams.get("premiumStatus").getAsInt());
          ((TutorLoginDetails) userLoginDetails).setPremiumType(dataFormParams.get("premiumType").isJsonNull() ? null : dataFormParams.get("premiumType").getAsString());
          userLoginDetails.setUserCreatedDate(getUserCreatedDate(dataFormParams));
        } else if (user.getType() == AppConstants.UserRole.GUEST.getValue()) {
          // guestId may be absent or JSON null, and both give -1 to the constructor. Guests on
          // this path get the organization but no user settings or creation date.
          JsonElement element = dataFormParams.get("guestId");
          userLoginDetails = new GuestLoginDetails(element == null || element.isJsonNull() ? -1 : dataFormParams.get("guestId").getAsInt());
          userLoginDetails.setUser(user);
          userLoginDetails.setToken(token);
          userLoginDetails.setRefreshToken(refreshToken);
          userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
          userLoginDetails.setOrganizationDetails(organizationDetails);
        }
      }
    }
    // Null unless the data key, all six required keys and a known role were found.
    return userLoginDetails;
  }

  /**
   * Tests for the exact YES value rather than a range: a count equal to it reports YES, and every
   * other count, the initial -1 included, reports NO. loginDetails must not be null.
   */
  public static int parseNotificationCount(UserLoginDetails loginDetails) {
    if (loginDetails.getNotificationCount() == AppConstants.TriState.YES.getValue()) {
      return AppConstants.TriState.YES.getValue();
    } else {
      return AppConstants.TriState.NO.getValue();
    }
  }

  /**
   * Reads only the user block under "data" and returns null if either key is missing; it needs no
   * tokens or settings, so it works on responses the full parsers turn away.
   */
  public static UserBaseModel parseUser(JsonObject jsonObject) {
    JsonObject dataFormParams;
    Gson gson = new Gson();
    if (jsonObject.has("data")) {
      dataFormParams = jsonObject.getAsJsonObject("data");
      if (dataFormParams.has(USER_KEY)) {
        return gson.fromJson(dataFormParams.getAsJsonObject(USER_KEY), UserBaseModel.class);
      }
    }
    return null;
  }

  /**
   * Profile parser for responses shaped data.responseData.user that carry no token or organization
   * fields. Student, parent and tutor results need userSettings; without it only a guest yields a
   * result. Acceptance is optional and stays null when absent.
   */
  public static UserLoginDetails parseUserDetails(JsonObject jsonObject) {
    UserLoginDetails userLoginDetails = null;
    PermissionAcceptance org_acceptance = null;
    UserSettings settings = null;
    JsonObject dataFormParams;
    UserBaseModel user;
    Gson gson = new Gson();
    if (jsonObject.has("data")) {
      dataFormParams = jsonObject.getAsJsonObject("data");
      // dataFormParams is rebound to the nested responseData object, so every later lookup,
      // getUserCreatedDate included, happens one level deeper than in parseLoginDetails.
      if (dataFormParams.has("responseData")) {
        dataFormParams = dataFormParams.getAsJsonObject("responseData");
        if (dataFormParams.has("user")) {
          user = gson.fromJson(dataFormParams.getAsJsonObject("user"), UserBaseModel.class);
          // Runs before any role check, so the application's data manager gets the signed-up flag
          // (the user's signedUp value through ViewUtils.isTrue) even when this method then
          // returns null.
          ValmeraApplication.getInstance().getDataManager().setSignedUp(ViewUtils.isTrue(user.getSignedUp()));
          if (dataFormParams.has("userSettings"))
            settings = gson.fromJson(dataFormParams.getAsJsonObject("userSettings"), UserSettings.class);
          if (dataFormParams.has(PERMISSION_ACCEPTANCE_KEY))
            org_acceptance = gson.fromJson(dataFormParams.getAsJsonObject(PERMISSION_ACCEPTANCE_KEY), PermissionAcceptance.class);

          // Without settings this block is skipped, so a student, parent or tutor result stays
          // null; the role keys inside it must be present, as in parseLoginDetails.
          if (settings != null) {
            if (user.getType() == AppConstants.UserRole.STUDENT.getValue()) {
              userLoginDetails = new StudentLoginDetails();
              userLoginDetails.setUser(user);
              userLoginDetails.setUserSettings(settings);
              userLoginDetails.setPermissionAcceptance(org_acceptance);
              ((StudentLoginDetails) userLoginDetails).setCourse(dataFormParams.get("course").isJsonNull() ? null : dataFormParams.get("course").getAsString());
              ((StudentLoginDetails) userLoginDetails).setInstitution(dataFormParams.get("institution").isJsonNull() ? null : dataFormParams.get("institution").getAsString());
              ((StudentLoginDetails) userLoginDetails).setStudentId(dataFormParams.get("studentId").isJsonNull() ? -1 : dataFormParams.get("studentId").getAsInt());
              userLoginDetails.setUserCreatedDate(getUserCreatedDate(dataFormParams));

              Type PARENT_DETAILS_TYPE = new com.google.gson.reflect.TypeToken<ArrayList<UserBaseModel>>() {
              }.getType();
              ((StudentLoginDetails) userLoginDetails).setParents((ArrayList<UserBaseModel>) gson.fromJson(dataFormParams.getAsJsonArray("parents"), PARENT_DETAILS_TYPE));
            } else if (user.getType() == AppConstants.UserRole.PARENT.getValue()) {
              userLoginDetails = new ParentLoginDetails();
              userLoginDetails.setUser(user);
              userLoginDetails.setUserSettings(settings);
              userLoginDetails.setPermissionAcceptance(org_acceptance);
              ((ParentLoginDetails) userLoginDetails).setParentId(dataFormParams.get("parentId").isJsonNull() ? -1 : dataFormParams.get("parentId").getAsInt());
              userLoginDetails.setUserCreatedDate(getUserCreatedDate(dataFormParams));

              Type CHILDREN_DETAILS_TYPE = new com.google.gson.reflect.TypeToken<ArrayList<StudentBaseModel>>() {
              }.getType();
              ((ParentLoginDetails) userLoginDetails).setChildren((ArrayList<StudentBaseModel>) gson.fromJson(dataFormParams.getAsJsonArray("children"), CHILDREN_DETAILS_TYPE));
            } else if (user.getType() == AppConstants.UserRole.TUTOR.getValue()) {
              userLoginDetails = new TutorLoginDetails();
              userLoginDetails.setUser(user);
              userLoginDetails.setUserSettings(settings);
              userLoginDetails.setPermissionAcceptance(org_acceptance);

              ((TutorLoginDetails) userLoginDetails).setTutorId(dataFormParams.get("tutorId").isJsonNull() ? -1 : dataFormParams.get("tutorId").getAsInt());
              ((TutorLoginDetails) userLoginDetails).setQualification(dataFormParams.get("qualification").isJsonNull() ? null : dataFormParams.get("qualification").getAsString());
              ((TutorLoginDetails) userLoginDetails).setExperience(dataFormParams.get("experience").isJsonNull() ? -1 : dataFormParams.get("experience").getAsInt());
              ((TutorLoginDetails) userLoginDetails).setPremiumExpiry(dataFormParams.get("premiumExpiry").isJsonNull() ? null : dataFormParams.get("premiumExpiry").getAsLong());
              ((TutorLoginDetails) userLoginDetails).setPremiumStatus(dataFormParams.get("premiumStatus").isJsonNull() ? -1 : dataFormParams.get("premiumStatus").getAsInt());
              ((TutorLoginDetails) userLoginDetails).setPremiumType(dataFormParams.get("premiumType").isJsonNull() ? null : dataFormParams.get("premiumType").getAsString());
              userLoginDetails.setUserCreatedDate(getUserCreatedDate(dataFormParams));

              // upgradeToPro must be present as a key: a JSON null leaves the model unset, and an
              // object is deserialized into UpgradeToProModel and attached to the tutor.
              JsonObject upgradeToProDetails = null;
              if (!dataFormParams.get("upgradeToPro").isJsonNull())
                upgradeToProDetails = dataFormParams.get("upgradeToPro").getAsJsonObject();
              if (upgradeToProDetails != null) {
                ((TutorLoginDetails) userLoginDetails).setUpgradeToProModel(new Gson().fromJson(upgradeToProDetails, UpgradeToProModel.class));
              }
            }
          }
          // Guests are parsed even without user settings
          if (user.getType() == AppConstants.UserRole.GUEST.getValue()) {
            // A missing or null guestId gives -1. Settings are attached only when they were sent;
            // guests get no acceptance or creation date on this path.
            JsonElement element = dataFormParams.get("guestId");
            userLoginDetails = new GuestLoginDetails(element == null || element.isJsonNull() ? -1 : dataFormParams.get("guestId").getAsInt());
            userLoginDetails.setUser(user);
            if (settings != null) {
              userLoginDetails.setUserSettings(settings);
            }
          }
        }
      }
    }
    return userLoginDetails;
  }

  /**
   * Token-bearing parser that needs only user, token, refreshToken and tokenExpiryTime under
   * "data". It never sets user settings, organization or acceptance, so those getters return null
   * on its results. The role branches otherwise match parseLoginDetails, including the rule that
   * each role-specific key be present.
   */
  public static UserLoginDetails parseUserDetailsV2(JsonObject jsonObject) {
    UserLoginDetails userLoginDetails = null;
    UserBaseModel user;
    Gson gson = new Gson();
    if (jsonObject.has("data")) {
      JsonObject dataFormParams = jsonObject.getAsJsonObject("data");
      if (dataFormParams.has("user") && dataFormParams.has(TOKEN_KEY) &&
              dataFormParams.has(REFRESH_TOKEN_KEY) && dataFormParams.has(TOKEN_EXPIRY_TIME_KEY)) {
        user = gson.fromJson(dataFormParams.getAsJsonObject("user"), UserBaseModel.class);
        String token = dataFormParams.get(TOKEN_KEY).isJsonNull() ? null : dataFormParams.get(TOKEN_KEY).getAsString();
        String refreshToken = dataFormParams.get(REFRESH_TOKEN_KEY).isJsonNull() ? null : dataFormParams.get(REFRESH_TOKEN_KEY).getAsString();
        String tokenExpiryTime = dataFormParams.get(TOKEN_EXPIRY_TIME_KEY).isJsonNull() ? null : dataFormParams.get(TOKEN_EXPIRY_TIME_KEY).getAsString();

        // Same four-way role choice as the other parsers; an unknown type returns null.
        if (user.getType() == AppConstants.UserRole.STUDENT.getValue()) {
          userLoginDetails = new StudentLoginDetails();
          userLoginDetails.setUser(user);
          userLoginDetails.setToken(token);
          userLoginDetails.setRefreshToken(refreshToken);
          userLoginDetails.setTokenExpiryTime(tokenExpiryTime);

          ((StudentLoginDetails) userLoginDetails).setCourse(dataFormParams.get("course").isJsonNull() ? null : dataFormParams.get("course").getAsString());
          ((StudentLoginDetails) userLoginDetails).setInstitution(dataFormParams.get("institution").isJsonNull() ? null : dataFormParams.get("institution").getAsString());
          ((StudentLoginDetails) userLoginDetails).setStudentId(dataFormParams.get("studentId").isJsonNull() ? -1 : dataFormParams.get("studentId").getAsInt());
          userLoginDetails.setUserCreatedDate(getUserCreatedDate(dataFormParams));

          Type PARENT_DETAILS_TYPE = new com.google.gson.reflect.TypeToken<ArrayList<UserBaseModel>>() {
          }.getType();
          ((StudentLoginDetails) userLoginDetails).setParents((ArrayList<UserBaseModel>) gson.fromJson(dataFormParams.getAsJsonArray("parents"), PARENT_DETAILS_TYPE));
        } else if (user.getType() == AppConstants.UserRole.PARENT.getValue()) {
          userLoginDetails = new ParentLoginDetails();
          userLoginDetails.setUser(user);
          userLoginDetails.setToken(token);
          userLoginDetails.setRefreshToken(refreshToken);
          userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
          ((ParentLoginDetails) userLoginDetails).setParentId(dataFormParams.get("parentId").isJsonNull() ? -1 : dataFormParams.get("parentId").getAsInt());
          userLoginDetails.setUserCreatedDate(getUserCreatedDate(dataFormParams));

          Type CHILDREN_DETAILS_TYPE = new com.google.gson.reflect.TypeToken<ArrayList<StudentBaseModel>>() {
          }.getType();
          ((ParentLoginDetails) userLoginDetails).setChildren((ArrayList<StudentBaseModel>) gson.fromJson(dataFormParams.getAsJsonArray("children"), CHILDREN_DETAILS_TYPE));
        } else if (user.getType() == AppConstants.UserRole.TUTOR.getValue()) {
          // Tutor branch reads the same premium fields as parseLoginDetails, with the same -1 and
          // null defaults, but skips upgradeToPro.
          userLoginDetails = new TutorLoginDetails();
          userLoginDetails.setUser(user);
          userLoginDetails.setToken(token);
          userLoginDetails.setRefreshToken(refreshToken);
          userLoginDetails.setTokenExpiryTime(tokenExpiryTime);

          ((TutorLoginDetails) userLoginDetails).setTutorId(dataFormParams.get("tutorId").isJsonNull() ? -1 : dataFormParams.get("tutorId").getAsInt());
          ((TutorLoginDetails) userLoginDetails).setQualification(dataFormParams.get("qualification").isJsonNull() ? null : dataFormParams.get("qualification").getAsString());
          ((TutorLoginDetails) userLoginDetails).setExperience(dataFormParams.get("experience").isJsonNull() ? -1 : dataFormParams.get("experience").getAsInt());
          ((TutorLoginDetails) userLoginDetails).setPremiumExpiry(dataFormParams.get("premiumExpiry").isJsonNull() ? null : dataFormParams.get("premiumExpiry").getAsLong());
          ((TutorLoginDetails) userLoginDetails).setPremiumStatus(dataFormParams.get("premiumStatus").isJsonNull() ? -1 : dataFormParams.get("premiumStatus").getAsInt());
          ((TutorLoginDetails) userLoginDetails).setPremiumType(dataFormParams.get("premiumType").isJsonNull() ? null : dataFormParams.get("premiumType").getAsString());
          userLoginDetails.setUserCreatedDate(getUserCreatedDate(dataFormParams));
        } else if (user.getType() == AppConstants.UserRole.GUEST.getValue()) {
          JsonElement element = dataFormParams.get("guestId");
          // Guest branch tolerates an absent or null guestId (giving -1) and keeps only the user
          // and the three token values.
          userLoginDetails = new GuestLoginDetails(element == null || element.isJsonNull() ? -1 : dataFormParams.get("guestId").getAsInt());
          userLoginDetails.setUser(user);
          userLoginDetails.setToken(token);
          userLoginDetails.setRefreshToken(refreshToken);
          userLoginDetails.setTokenExpiryTime(tokenExpiryTime);
        }
      }
    }
    return userLoginDetails;
  }

  /**
   * Shared by the role branches: both {"userCreatedDate": null} and {} give null, while a present
   * string or number is returned through getAsString, so 1700 comes back as "1700".
   */
  public static String getUserCreatedDate(JsonObject jsonObject) {
    return (jsonObject.has(USER_CREATED_DATE) &&
            !jsonObject.get(USER_CREATED_DATE).isJsonNull()) ? jsonObject.get(USER_CREATED_DATE).getAsString() : null;
  }

  /**
   * Read by parseNotificationCount; stays -1 until setNotificationCount is called, because no
   * parser assigns it.
   */
  public int getNotificationCount() {
    return notificationCount;
  }

  public OrganizationDetails getOrganizationDetails() {
    return organizationDetails;
  }

  public PermissionAcceptance getPermissionAcceptance() {
    return permissionAcceptance;
  }

  /**
   * These token getters return null on results from parseUserDetails, which never sets tokens, and
   * also when the server sent JSON null.
   */
  public String getRefreshToken() {
    return refreshToken;
  }

  public String getToken() {
    return token;
  }

  public String getTokenExpiryTime() {
    return tokenExpiryTime;
  }

  public UserBaseModel getUser() {
    return user;
  }

  public String getUserCreatedDate() {
    return userCreatedDate;
  }

  public UserSettings getUserSettings() {
    return userSettings;
  }

  /**
   * The only way the count changes from -1; callers update it apart from the parsers.
   */
  public void setNotificationCount(int notificationCount) {
    this.notificationCount = notificationCount;
  }

  /**
   * Set only by parseLoginDetails; results of the other parsers return null from
   * getOrganizationDetails.
   */
  public void setOrganizationDetails(OrganizationDetails organizationDetails) {
    this.organizationDetails = organizationDetails;
  }

  public void setPermissionAcceptance(PermissionAcceptance permissionAcceptance) {
    this.permissionAcceptance = permissionAcceptance;
  }

  public void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void setTokenExpiryTime(String tokenExpiryTime) {
    this.tokenExpiryTime = tokenExpiryTime;
  }

  /**
   * The parsers fill a new subtype instance through these setters; each one just assigns its
   * argument, with no checking.
   */
  public void setUser(UserBaseModel user) {
    this.user = user;
  }

  /**
   * Receives getUserCreatedDate's result, so null here means the key was absent or JSON null.
   */
  public void setUserCreatedDate(String userCreatedDate) {
    this.userCreatedDate = userCreatedDate;
  }

  /**
   * Left null for guests built by parseLoginDetails and parseUserDetailsV2, for every result of
   * parseUserDetailsV2, and for guests in parseUserDetails when no settings were sent.
   */
  public void setUserSettings(UserSettings userSettings) {
    this.userSettings = userSettings;
  }

  /**
   * Three integer preference fields deserialized by Gson from the userSettings block under the
   * emails, notifications and sms keys; a key missing from the JSON leaves its field at 0.
   */
  public class UserSettings {

    @Expose
    @SerializedName("emails")
    public int emails;
    @Expose
    @SerializedName("notifications")
    public int notifications;
    @Expose
    @SerializedName("sms")
    public int sms;

    /**
     * Fields and accessors expose the same values as received; nothing here limits them to a range
     * or set of flags.
     */
    public int getEmails() {
      return emails;
    }

    public int getNotifications() {
      return notifications;
    }

    public int getSms() {
      return sms;
    }

    public void setEmails(int emails) {
      this.emails = emails;
    }

    public void setNotifications(int notifications) {
      this.notifications = notifications;
    }

    public void setSms(int sms) {
      this.sms = sms;
    }
  }
}
