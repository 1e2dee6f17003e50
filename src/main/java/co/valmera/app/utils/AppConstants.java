/*
 * Holds app-wide constants: one method that builds the intro image list, plus many enums that pair
 * each constant with an int or string code. Callers use the code, not the ordinal, because several
 * enums declare constants out of code order or skip codes. Some enums have static lookups that
 * scan values() and return null, NONE, -1 or a fallback constant when nothing matches.
 * PaymentMode, PaymentPayer and InstallmentType, like the enums with their own notes, read labels
 * from ValmeraApplication.context when the enum is first loaded. Setters on enum constants change
 * one shared instance, so every caller sees the change for the rest of the process.
 */
package co.valmera.app.utils;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;

import java.util.ArrayList;

public final class AppConstants {

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * members and nested types.
     */
    private AppConstants() {
    }

    /**
     * Each call builds a new list, so a caller can add to or reorder its copy without affecting
     * other callers. The list holds three drawable resource ids, not images.
     */
    public static ArrayList<Integer> getIntroImages() {
        // The ids are added in order, so index 0 is intro_1 and index 2 is intro_3, and the list
        // keeps that order.
        ArrayList<Integer> introImages = new ArrayList<>();
        introImages.add(R.drawable.intro_1);
        introImages.add(R.drawable.intro_2);
        introImages.add(R.drawable.intro_3);

        return introImages;
    }

    /**
     * The codes are not ordinals. UNKNOWN is declared last with code 0, so UNKNOWN.ordinal() is 6
     * while getType() is 0. Send or compare getType().
     */
    public enum AppLifecycleState {
        BACKGROUND(1),
        FOREGROUND(2),
        ACTIVE(3),
        INACTIVE(4),
        APP_LAUNCH(5),
        TERMINATE(6),
        UNKNOWN(0);

        private final int mType;

        AppLifecycleState(int type) {
            this.mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * The codes 0 to 3 happen to match declaration order, but callers still read getType() so that
     * reordering the constants cannot change what is sent.
     */
    public enum PlayerAction {
        PLAYER_ACTION(0),
        PLAYER_ACTION_PAUSE(1),
        PLAYER_ACTION_RESUME(2),
        PLAYER_ACTION_STOP(3);

        private final int mType;

        PlayerAction(int type) {
            this.mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * There is no lookup from a code back to a constant here. A caller holding an int must scan
     * values() and compare getType().
     */
    public enum ShareTarget {
        WHATSAPP(0),
        FACEBOOK(1),
        TELEGRAM(2),
        LINKEDIN(3),
        TWITTER(4),
        MOREAPPS(5);

        private final int mType;

        ShareTarget(int type) {
            this.mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * Logged out is 0 and logged in is 1, so a stored int can be checked against getType() without
     * any other mapping.
     */
    public enum LoginMode {
        MODE_LOGGED_OUT(0),
        MODE_LOGGED_IN(1);

        private final int mType;

        LoginMode(int type) {
            this.mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * The codes start at 1, so each code is ordinal plus one, and 0 matches no constant.
     */
    public enum AccessScope {
        ORG(1),
        COURSE(2),
        BATCH(3),
        MULTIPLE_COURSE(4);

        private int value;

        AccessScope(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The codes overlap AccessScope's numbers with other meanings: COURSE is 4 here but 2 in
     * AccessScope, and 3 is BATCH in both. An int must be read with the enum it came from.
     */
    public enum ItemScope {
        BATCH(3),
        COURSE(4);

        private int value;

        ItemScope(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The kind of option the single picker (SelectActivity) picks or adds; sent as a Serializable extra. */
    public enum ADD_OPTION_TYPE { Subject, Faculty }

    /**
     * The codes are not in declaration order: YES is 1, NO is 0 and INVALID is -1. Convert with
     * getValue(), never ordinal().
     */
    public enum TriState {
        YES(1),
        NO(0),
        INVALID(-1);

        private final int value;

        TriState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The default is YES, so code that stores getValue() writes 1 when nothing else was chosen.
     */
    public static final TriState defaultState = TriState.YES;

    /**
     * BOTH has its own code 2. It is not the sum or OR of MOBILE and EMAIL, so the codes cannot be
     * used as bit flags.
     */
    public enum ContactChannel {
        MOBILE(0),
        EMAIL(1),
        BOTH(2);

        private final int value;

        ContactChannel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * For all 19 constants the string equals the constant name, so name() and getValue() give the
     * same text today. Renaming a constant would change name() but not getValue().
     */
    public enum TutorAction {
        ADD_STUDENT("ADD_STUDENT"),
        ASSIGN_TEST("ASSIGN_TEST"),
        ADD_ASSIGNMENT("ADD_ASSIGNMENT"),
        MAKE_ANNOUNCEMENT("MAKE_ANNOUNCEMENT"),
        MARK_ATTENDANCE("MARK_ATTENDANCE"),
        ADD_BATCH_MATERIAL("ADD_BATCH_MATERIAL"),
        BATCH_SETTINGS("BATCH_SETTINGS"),
        ADD_TIMETABLE_EVENT("ADD_TIMETABLE_EVENT"),
        STORE_BOTTOM("STORE_BOTTOM"),
        STORE_CENTER("STORE_CENTER"),
        CHAT("CHAT"),
        PAYMENTS("PAYMENTS"),
        ENQUIRY("ENQUIRY"),
        APP_DOWNLOADS("APP_DOWNLOADS"),
        HOME_CENTER("HOME_CENTER"),
        HOME_BOTTOM("HOME_BOTTOM"),
        NOTIFICATION_CENTER("NOTIFICATION_CENTER"),
        NOTIFICATION_BOTTOM("NOTIFICATION_BOTTOM"),
        FEE_PAYMENT("FEE_PAYMENT");

        private String value;

        TutorAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * GUEST is 0, so a zeroed or missing int field reads as GUEST when compared against these
     * codes.
     */
    public enum UserRole {
        GUEST(0), STUDENT(1), PARENT(2), TUTOR(3);
        private int value;

        UserRole(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The codes start at 1, so 0 matches no chat type.
     */
    public enum ChatType {
        ONE_2_ONE(1), GROUP(2), BROADCAST(3);
        private int value;

        ChatType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * DROP_DOWN sends "DROPDOWN" with no underscore, so name() and getValue() differ for it. Match
     * incoming text against getValue().
     */
    public enum FormFieldType {
        DOCUMENT_UPLOAD("DOCUMENT_UPLOAD"),
        MOBILE("MOBILE"),
        DROP_DOWN("DROPDOWN"),
        SMS("SMS"),
        CHAT("CHAT"),
        DATE("DATE"),
        RADIO("RADIO"),
        NUMBER("NUMBER"),
        EMAIL("EMAIL"),
        PERCENT("PERCENT"),
        TEXT("TEXT"),
        WARD("WARD"),
        PARENT("PARENT"),
        STUDENT("STUDENT"),
        URL_LINK("URL_LINK");

        private String value;

        FormFieldType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The keys are matched as exact strings. IFSC_CODE's key is "ifsc_Code" with a capital C,
     * unlike the other lower-case keys, so keep it exactly as written.
     */
    public enum BankDetailField {
        EMAIL("email"),
        BENEFICIARY_NAME("beneficiary_name"),
        IFSC_CODE("ifsc_Code"),
        ACCOUNT_NUMBER("account_number"),
        AADHAR_NUMBER("aadhar_number"),
        PAN_NUMBER("pan_number"),
        NEW_EMAIL_ID("new_email_id"),
        RELATIONSHIP_WITH_BENEFICIARY("relationship_with_beneficiary"),
        REASON_OF_CHANGE("reason_of_change");

        private String value;

        BankDetailField(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The lower-case strings differ from the constant names. Compare against getValue(), because
     * valueOf("default") would throw.
     */
    public enum DialerType {
        DEFAULT("default"),
        TRUECALLER("truecaller");

        private String value;

        DialerType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Each gateway is identified by a three-letter code, for example RAZORPAY by "rzp", and not by
     * its constant name.
     */
    public enum PaymentGateway {
        RAZORPAY("rzp"),
        TAZAPAY("tzp"),
        RAPIDPAY("rpd");

        private String value;

        PaymentGateway(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The codes are not contiguous: STUDY_GROUP is 8 and 4 to 7 are unused. The codes cannot index
     * an array sized by values().length.
     */
    public enum CourseType {
        BATCH(1),
        INDIVIDUAL(2),
        ONLINE_COURSE(3),
        STUDY_GROUP(8);

        private int value;

        CourseType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The codes start at 1. ACCEPT_TUTOR and REJECT_TUTOR are 1 and 2, and REJECT_STUDENT is 3.
     */
    public enum JoinRequestAction {
        ACCEPT_TUTOR(1),
        REJECT_TUTOR(2),
        REJECT_STUDENT(3);

        private int value;

        JoinRequestAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The field is mutable, and the same "add" and "delete" strings also appear in UpdateAction,
     * which is a separate type.
     */
    public enum ItemUpdateStatus {
        ADD("add"),
        DELETE("delete");

        private String updateStatus;

        ItemUpdateStatus(String updateStatus) {
            this.updateStatus = updateStatus;
        }

        public String getUpdateStatus() {
            return updateStatus;
        }

        /**
         * Changes the string on the shared constant, so every later getUpdateStatus() call in the
         * process returns the new text.
         */
        public void setUpdateStatus(String updateStatus) {
            this.updateStatus = updateStatus;
        }
    }


    /**
     * The labels are fixed English text, not resources, so they do not follow the device language.
     * SUNDAY is first, so ordinal 0 is Sunday, as in WeekDay.
     */
    public enum WeekDayShort {
        SUNDAY("Sun"),
        MONDAY("Mon"),
        TUESDAY("Tue"),
        WEDNESDAY("Wed"),
        THURSDAY("Thu"),
        FRIDAY("Fri"),
        SATURDAY("Sat");

        private String dayString;

        WeekDayShort(String dayString) {
            this.dayString = dayString;
        }

        public String getDayString() {
            return dayString;
        }

        /**
         * Changes the label on the shared constant for every caller until the process ends.
         */
        public void setDayString(String dayString) {
            this.dayString = dayString;
        }
    }

    /**
     * SMS_REMINDER sends "TUTOR_SMS_REMINDER", so its name() and getValue() differ. Match alerts
     * by getValue().
     */
    public enum AdminAlertType {
        BATCH_REQUEST("BATCH_REQUEST"),
        PREMIUM_EXPIRY_REMIND("PREMIUM_EXPIRY_REMIND"),
        NEW_SIGN_UP("NEW_SIGN_UP"),
        FEES_PAID_ONLINE("FEES_PAID_ONLINE"),
        SMS_REMINDER("TUTOR_SMS_REMINDER"),
        HELP_SUPPORT("HELP_SUPPORT"),
        HELP_SUPPORT_CHAT("HELP_SUPPORT_CHAT");

        private String value;

        AdminAlertType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Reassigns the value of a shared constant, and every caller sees the change.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }


    /**
     * Each string equals its constant name, so valueOf(getValue()) gives back the same constant
     * for all ten.
     */
    public enum NotificationType {
        NEW_MESSAGE("NEW_MESSAGE"),
        NEW_PUSH("NEW_PUSH"),
        BATCH_ANNOUNCEMENT("BATCH_ANNOUNCEMENT"),
        BATCH_ATTENDANCE("BATCH_ATTENDANCE"),
        CLASS_FEEDBACK("CLASS_FEEDBACK"),
        TEST_MARKS("TEST_MARKS"),
        OFFLINE_PAY("OFFLINE_PAY"),
        BATCH_TEST("BATCH_TEST"),
        BATCH_TIMING("BATCH_TIMING"),
        RESOURCE_ADDED("RESOURCE_ADDED");

        private String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Reassigns the value of a shared constant, and every caller sees the change.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }


    /**
     * The codes start at 1. The names Online, Offline, Practice and Subjective equal the
     * toString() output, so valueOf(mode.toString()) gives back the same mode.
     */
    public enum TestMode {
        Online(1),
        Offline(2),
        Practice(3),
        Subjective(4);

        private final int value;

        TestMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Checks 1 to 3 in turn, and any other value falls to "Subjective". Since value is final
         * and set to 1 to 4, each constant gets its own text.
         */
        @Override
        public String toString() {
            if (value == 1) {
                return "Online";
            } else if (value == 2) {
                return "Offline";
            } else if (value == 3) {
                return "Practice";
            } else {
                return "Subjective";
            }
        }

        /**
         * This text is for display and differs from toString(). Offline (2) shows as "Class Test",
         * and Online (1) shows as "Online Test".
         */
        public String toDisplayString() {
            if (value == 1) {
                return "Online Test";
            } else if (value == 2) {
                return "Class Test";
            } else if (value == 3) {
                return "Practice Test";
            } else {
                return "Subjective Test";
            }
        }
    }

    /**
     * Code 3 is unused, so the codes jump from CLP_CMS 2 to TB_CMS 4.
     */
    public enum TestSource {
        OFFLINE(0),
        PRO_PROFS(1),
        CLP_CMS(2),
        TB_CMS(4),
        DIY_CLASS_TEST(5);

        private int value;

        TestSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * OFFLINE (0) reaches the final else and returns "Offline". PRO_PROFS returns "ProProfs".
         * For these two the text differs from name(), so it cannot be passed back to valueOf().
         */
        @Override
        public String toString() {
            if (value == 1) {
                return "ProProfs";
            } else if (value == 2) {
                return "CLP_CMS";
            } else if (value == 4) {
                return "TB_CMS";
            } else if (value == 5) {
                return "DIY_CLASS_TEST";
            } else {
                return "Offline";
            }
        }
    }

    /**
     * Each string equals its constant name, with the same capitalisation.
     */
    public enum HierarchyLevel {
        Course("Course"),
        Subject("Subject"),
        Faculty("Faculty"),
        Category("Category"),
        Structure("Structure");

        private String value;

        HierarchyLevel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * dayNumber equals the ordinal, 0 for Sunday to 6 for Saturday. java.util.Calendar numbers
     * days 1 to 7, so Calendar.TUESDAY (3) corresponds to dayNumber 2.
     */
    public enum WeekDay {
        SUNDAY(0), MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6);
        private int dayNumber;

        WeekDay(int dayNumber) {
            this.dayNumber = dayNumber;
        }

        public int getDayNumber() {
            return dayNumber;
        }

        /**
         * Changes the day number on the shared constant, so code that matches days by
         * getDayNumber() sees the new number everywhere.
         */
        public void setDayNumber(int dayNumber) {
            this.dayNumber = dayNumber;
        }
    }

    /**
     * Each label is resolved from resources once, when this enum is first loaded. It keeps that
     * locale's text afterwards, and ValmeraApplication.context must already be set at that
     * point.
     */
    public enum LeadSortOrder {
        /**
         * value is a sort key such as "createdAt", and name holds the label from resources.
         * getName() returns that label, while the built-in name() still returns "RECENTLY_ADDED".
         */
        RECENTLY_ADDED("createdAt", ValmeraApplication.context.getString(R.string.recently_added)),
        LATEST_MODIFIED("modifiedAt", ValmeraApplication.context.getString(R.string.latest_modified)),
        FOLLOWUP_DATE_TIME("followUpAt", ValmeraApplication.context.getString(R.string.followup_date_and_time));

        private String value;
        private String name;

        LeadSortOrder(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        /**
         * Mutates the shared constant, so a changed sort key applies to every caller.
         */
        public void setValue(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        /**
         * Overwrites the label on the shared constant, and every caller sees the new label.
         */
        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * The labels are fixed English strings, not resources. The int code is what valueOfTax()
     * matches.
     */
    public enum TaxType {
        NO_TAX("Tax amount", 0), FEES_INCLUDING_TAX("Tax amount(inc.)", 1), FEES_EXCLUDING_TAX("Tax amount(excl.)", 2);
        private String name;
        private int value;

        TaxType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Scans values() in order and returns the first match. valueOfTax(1) gives
         * FEES_INCLUDING_TAX, and any code outside 0 to 2, such as 3, gives null, which callers
         * must check for.
         */
        public static TaxType valueOfTax(int value) {
            for (TaxType e : values()) {
                if (e.getValue() == value) return e;
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * S_C_GST is 0 and IGST is 1. The names are fixed display text.
     */
    public enum GstType {
        S_C_GST("CGST + SGST", 0), IGST("IGST", 1);
        private String name;
        private int value;

        GstType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        /**
         * A linear scan, where 0 gives S_C_GST and 1 gives IGST. Any other int returns null, not a
         * default.
         */
        public static GstType valueOfGST(int value) {
            for (GstType e : values()) {
                if (e.getValue() == value) return e;
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Each string equals its constant name.
     */
    public enum UpdateDialogType {
        UPDATE_MODE("UPDATE_MODE"),
        INTERRUPTION("INTERRUPTION"),
        SOMETHING_WENT_WRONG("SOMETHING_WENT_WRONG");

        private String value;

        UpdateDialogType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Labels are fetched from resources once, at class initialization, so they need a non-null
     * ValmeraApplication.context then and do not follow later locale changes.
     */
    public enum TriggerType {
        DATE_OF_JOINING("DATE_OF_JOINING", ValmeraApplication.context.getString(R.string.doj)),
        NUMBER_OF_DAYS_AFTER_DOJ("NUMBER_OF_DAYS_AFTER_DOJ", ValmeraApplication.context.getString(R.string.doj_days)),
        NUMBER_OF_MONTHS_AFTER_DOJ("NUMBER_OF_MONTHS_AFTER_DOJ", ValmeraApplication.context.getString(R.string.doj_months));
        private String value;
        private String name;

        TriggerType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Compares with equals(), so the match is exact and case-sensitive. A null or unknown
         * argument never equals any value, so the method returns null rather than throwing.
         */
        public static TriggerType valueOfTrigger(String value) {
            for (TriggerType e : values()) {
                if (e.getValue().equals(value)) return e;
            }
            return null;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Each string equals its constant name, and valueOfType() matches on that string.
     */
    public enum NativeEvent {
        BACKGROUND("BACKGROUND"),
        QUIT("QUIT"),
        FORCE_QUIT("FORCE_QUIT"),
        FOREGROUND("FOREGROUND"),
        RELOAD_NATIVE_SCREEN("RELOAD_NATIVE_SCREEN");

        private String value;

        NativeEvent(String name) {
            this.value = name;
        }

        /**
         * An exact, case-sensitive match. For example "quit" and null both return null, because
         * only "QUIT" equals QUIT's value.
         */
        public static NativeEvent valueOfType(String value) {
            for (NativeEvent e : values()) {
                if (e.getValue().equals(value)) return e;
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PaymentMode {
        /**
         * The first argument is a label read from resources when the enum loads, so
         * ValmeraApplication.context must be set first. The second is a fixed lower-case code.
         */
        CARD(ValmeraApplication.context.getString(R.string.card), "card"),
        CASH(ValmeraApplication.context.getString(R.string.cash), "cash"),
        CHEQUE(ValmeraApplication.context.getString(R.string.cheque), "cheque"),
        OTHERS(ValmeraApplication.context.getString(R.string.others), "others"),
        DD(ValmeraApplication.context.getString(R.string.demand_draft), "dd");

        private String name;

        /**
         * Matches the localized label from getName(), ignoring case, not the code from getValue().
         * "cash" finds CASH only if the label for R.string.cash equals it ignoring case. null
         * finds nothing and returns null.
         */
        public static PaymentMode valueOfName(String name) {
            for (PaymentMode e : values()) {
                if (e.getName().equalsIgnoreCase(name)) return e;
            }
            return null;
        }

        private String value;

        PaymentMode(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        /**
         * Replaces the localized label on the shared constant, which also changes what
         * valueOfName() matches.
         */
        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        /**
         * Changes the code on the shared constant for every caller.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The codes start at AMS 0, and there is no reverse lookup. Scan values() and compare
     * getLiveClassType().
     */
    public enum LiveClassProvider {
        AMS(0), AGORA(1), HUNDRED_MS(2);

        private final int liveClassType;

        LiveClassProvider(int liveClassType) {
            this.liveClassType = liveClassType;
        }

        public int getLiveClassType() {
            return liveClassType;
        }
    }

    /**
     * The strings are lower snake case, so a server value such as "multi_select" is matched
     * through getValue().
     */
    public enum SelectType {
        SINGLE_SELECT("single_select"),
        MULTI_SELECT("multi_select"),
        INPUT("input");

        private String value;

        SelectType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * URL's string is "url". The strings are lower-case forms of the names.
     */
    public enum DisplayType {
        DEFAULT("default"),
        DROPDOWN("dropdown"),
        URL("url");

        private String value;

        DisplayType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * name is a fixed display string that toString() returns.
     */
    public enum ActiveStatus {
        ACTIVE("Active", 0),
        INACTIVE("Inactive", 1);

        private String name;
        private int index;

        ActiveStatus(String name, int index) {
            this.name = name;
            this.index = index;
        }

        /**
         * Uses a switch, not the index field. 1 gives ACTIVE, and every other int, including 0 and
         * negatives, gives INACTIVE.
         */
        public static ActiveStatus findStatusByValue(int value) {
            switch (value) {
                case 1:
                    return ACTIVE;
                default:
                    return INACTIVE;
            }
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the display string, so string concatenation and adapters that call toString()
         * show "Active" or "Inactive" instead of the constant name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public enum PaymentPayer {
        /**
         * Both labels come from resources when the enum loads, which needs
         * ValmeraApplication.context to be set.
         */
        BY_STUDENT(ValmeraApplication.context.getString(R.string.by_student), 0), BY_TUTOR(ValmeraApplication.context.getString(R.string.by_tutor), 1);
        private String name;
        private int index;

        PaymentPayer(String name, int index) {
            this.name = name;
            this.index = index;
        }

        /**
         * 1 gives BY_STUDENT, and any other int gives BY_TUTOR. This int mapping is not
         * getIndex(), which is 0 for BY_STUDENT.
         */
        public static PaymentPayer findStatusByValue(int value) {
            switch (value) {
                case 1:
                    return BY_STUDENT;
                default:
                    return BY_TUTOR;
            }
        }

        /**
         * The inverse of findStatusByValue(): BY_STUDENT gives 1, and BY_TUTOR or null gives 0. So
         * findStatusByValue(findValueByType(x)) returns x for both constants.
         */
        public static int findValueByType(PaymentPayer type) {
            if (type == BY_STUDENT) {
                return 1;
            }
            return 0;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the localized label, not the constant name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Interface fields are implicitly public static final. They are set from TriState when the
     * interface initializes, so yesValue is 1 and noValue is 0. Reading the private value field is
     * allowed inside the same top-level class.
     */
    public interface YesNoValues {
        int yesValue = TriState.YES.value;
        int noValue = TriState.NO.value;
    }

    /**
     * Holds the same two numbers as YesNoValues, 1 and 0, under different names.
     */
    public interface YesNoFlags {
        int yesFlag = TriState.YES.value;
        int noFlag = TriState.NO.value;
    }

    /**
     * A boxed Long, so compare it with equals() or by unboxing, not by reference, when the other
     * side may be a separately created Long.
     */
    public static final Long unsetId = -1L;

    /**
     * The wire string often differs from the constant name. For example WEB_VIEW is "WEBVIEW" and
     * LIVE is "LIVE_SESSION", so look up by getType() and not valueOf(). The codes run 1 to 56,
     * and NONE is -1.
     */
    public enum CardType {
        NONE("NONE", -1),
        ACTION_CAROUSEL("ACTION_CAROUSEL", 1),
        BANNER_CAROUSEL("BANNER_CAROUSEL", 2),
        CAROUSEL_CARDS_WITH_TEXT_1("CAROUSEL_CARDS_WITH_TEXT_1", 3),
        CAROUSEL_CARDS_WITH_TEXT_2("CAROUSEL_CARDS_WITH_TEXT_2", 4),
        CAROUSEL_CARDS_WITH_TEXT_3("CAROUSEL_CARDS_WITH_TEXT_3", 5),
        CAROUSEL_EVENTS("CAROUSEL_EVENTS", 6),
        CONTENT_CAROUSEL("CONTENT_CAROUSEL", 7),
        CONTINUE("CONTINUE", 8),
        COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG("COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG", 9),
        COURSE_LISTING_FILTER_SORT_1("COURSE_LISTING_FILTER_SORT_1", 10),
        EMPTY_RESOURCE("EMPTY_RESOURCE", 11),
        FEEDBACK_CONTENT_RATING("FEEDBACK_CONTENT_RATING", 12),
        FEEDBACK_INPUT("FEEDBACK_INPUT", 13),
        FEEDBACK_OPTIONS("FEEDBACK_OPTIONS", 14),
        FEEDBACK_STAR("FEEDBACK_STAR", 15),
        FIXED("FIXED", 16),
        FOCUS_CONTENT("FOCUS_CONTENT", 17),
        IMAGE_CAROUSEL_TITLE_TAG("IMAGE_CAROUSEL_TITLE_TAG", 18),
        INFO_1("INFO_1", 19),
        INFO_2("INFO_2", 20),
        LISTING_WITHOUT_FILTER_SORT("LISTING_WITHOUT_FILTER_SORT", 21),
        PAYMENT_CAROUSEL_CARDS("PAYMENT_CAROUSEL_CARDS", 22),
        SHARE("SHARE", 23),
        STAGGERED_TEXT("STAGGERED_TEXT", 24),
        TEXT_LIST("TEXT_LIST", 25),
        STATS("STATS", 26),
        WEB_VIEW("WEBVIEW", 27),
        LIVE("LIVE_SESSION", 28),
        EZ_CREDIT("EZ_CREDIT", 29),
        JW_INLINE_LIST("JW_INLINE_LIST", 30),
        ONBOARDING_PROGESS("ONBOARDING_PROGESS", 31),
        GAMES_LISTING("GAMES_LISTING", 32),
        SIMPLE_CTA_HEADING("SIMPLE_CTA_HEADING", 33),
        LISTING_VIDEOS("LISTING_VIDEOS", 34),
        SHARE_APP_NEW("SHARE_NEW", 35),
        COURSE_IMAGE_CAROUSEL_NEW("COURSE_IMAGE_CAROUSEL_NEW", 36),
        SAFETY_NET_CARD("SAFETY_ATTESTATION", 37),
        STATS_TILES_CARD("STATS_TILES", 38),
        UPCOMING_LIVE_CLASSES("CAROUSEL_CARDS_WITH_TEXT_4", 39),
        PURCHASE_COURSE_DESIGN_CARD("INFO_3", 40),
        MY_DOWNLOADS("MY_DOWNLOAD_FIXED", 41),
        PURCHASE_COURSE_DESIGN_CARD_NEW("INFO_4", 42),
        CAROUSEL_PURCHASE_CARD_V2("CAROUSEL_PURCHASE_CARD_V2", 43),
        COURSE_IMAGE_CAROUSEL_V2("COURSE_IMAGE_CAROUSEL_V2", 44),
        CAROUSEL_CATEGORIES_CARD("CAROUSEL_CATEGORIES_CARD", 45),
        STATS_TILES_CARD_V2("STATS_TILES_V2", 46),
        ACTION_CAROUSEL_V2("ACTION_CAROUSEL_V2", 47),
        SHARE_APP_NEW_V2("SHARE_NEW_V2", 48),
        RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW("INFO_5", 49),
        CAROUSEL_CARDS_WITH_TEXT_4_ANNOUNCEMENT("CAROUSEL_CARDS_WITH_TEXT_4_Announcement", 50),
        STATS_TILES_HORIZONTAL("STATS_TILES_HORIZONTAL", 51),
        COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG_V2("COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG_V2", 52),
        CONTENT_LISTING("CONTENT_LISTING", 53),
        MYSCHEDULE_CARD("myschedule_card", 54),
        WEBVIEW_V2("WEBVIEW_V2", 55),
        BUY_NOW_PAYMENT_CARD("INFO_6", 56);

        private int value;
        private String type;

        CardType(String type, int value) {
            this.value = value;
            this.type = type;
        }

        /**
         * Scans all constants by code. Any unknown code, such as 0 or 57, returns NONE, so the
         * result is never null.
         */
        public static CardType getInstance(int value) {
            CardType[] values = CardType.values();
            for (CardType val : values) {
                if (val.getValue() == value)
                    return val;
            }

            return NONE;
        }

        /**
         * An exact, case-sensitive match on the type string. "myschedule_card" must be lower case.
         * null or unknown text returns NONE.
         */
        public static CardType getInstance(String type) {
            for (CardType card : CardType.values()) {
                if (card.getType().equals(type)) {
                    return card;
                }
            }

            return NONE;
        }

        /**
         * Unlike getInstance(String), this ignores case: "webview" gives 27, while
         * getInstance("webview") gives NONE. An unknown type or null gives -1, the same number as
         * NONE.
         */
        public static int valueOfType(String type) {
            for (CardType val : CardType.values()) {
                if (val.getType().equalsIgnoreCase(type))
                    return val.getValue();
            }
            return -1;
        }

        public String getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The strings are the lower-case forms of the names. There is no reverse lookup.
     */
    public enum WidgetType {
        RADIO("radio"),
        CHECK("check"),
        RANGE("range");

        private String value;

        WidgetType(String type) {
            this.value = type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The codes are in declaration order from 0, and EMULATOR is 2.
     */
    public enum VerificationStatus {
        UNVERIFIED(0), VERIFIED(1), EMULATOR(2);
        private int value;

        VerificationStatus(int status) {
            this.value = status;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Messages are read from resources once, when the enum is first loaded, which needs
     * ValmeraApplication.context to be set by then.
     */
    public enum ErrorCode {
        /**
         * value is separate from the message text. The message is looked up once, and getMessage()
         * returns it unchanged.
         */
        PLAY_SERVICES_MISSING(0, ValmeraApplication.context.getString(R.string.play_services_missing)),
        ERROR_CODE_7(1, ValmeraApplication.context.getString(R.string.api_error_code)),
        OTHER_ERROR_CODES(2, ValmeraApplication.context.getString(R.string.api_error_code_others));

        private int value;
        private String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * NOT_UPLOADED is 0, so a zeroed int status reads as not uploaded.
     */
    public enum UploadStatus {
        NOT_UPLOADED(0), UPLOAD_SUCCESSFULLY(1), UPLOAD_FAILED(2);
        private final int value;

        UploadStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Shares the strings "add" and "delete" with ItemUpdateStatus, but the two types are separate
     * and cannot be compared with each other.
     */
    public enum UpdateAction {
        ADD("add"),
        SEEN("seen"),
        DELETE("delete");

        private String value;

        UpdateAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }


    }

    /**
     * The strings contain hyphens, so they can never equal a constant name. Match through
     * getValue().
     */
    public enum YoutubeType {

        YOUTUBE_LIVE("youtube-live"),
        YOUTUBE_HOSTED("youtube-hosted");

        private String value;

        YoutubeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    /**
     * The codes are not in declaration order: SUBJECTIVE is 1, OTHER is 0 and TESTBOOK is 2. Use
     * getValue(), not ordinal().
     */
    public enum TestType {
        SUBJECTIVE(1), OTHER(0), TESTBOOK(2);
        private final int value;

        TestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The event strings are camelCase, for example "linkStudent".
     */
    public enum EventType {
        LOGIN_EVENT("login"),
        LINK_STUDENT_EVENT("linkStudent");

        private final String eventType;

        EventType(String type) {
            this.eventType = type;
        }

        public String getEventType() {
            return eventType;
        }
    }

    /**
     * state equals the ordinal, 0 to 11. Adding a constant in the middle would shift the ordinals
     * but not the stored states.
     */
    public enum DownloadState {
        DOWNLOAD_START(0),
        DOWNLOAD_IN_PROGRESS(1),
        DOWNLOAD_PAUSE(2),
        DOWNLOAD_RESUME(3),
        DOWNLOAD_FAILED(4),
        DOWNLOAD_SUCCESS(5),
        DOWNLOAD_REMOVE(6),
        DOWNLOAD_CANCEL(7),
        DOWNLOAD_QUEUED(8),
        FILE_ALREADY_DOWNLOADED(9),
        DOWNLOAD_UNKNOWN(10),
        DOWNLOAD_ALREADY_IN_PROGRESS(11);

        private final int state;

        DownloadState(int downloadState) {
            this.state = downloadState;
        }

        public int getState() {
            return state;
        }
    }

    public enum NavTab {

        BATCHES("batches"),
        HOME("home"),
        STORE("store"),
        CHATS("chats"),
        REPORTS("reports"),
        PROFILE("profile");

        /**
         * A public, non-final field, so any code can reassign a tab's value directly, and every
         * user of that constant sees it.
         */
        public String value;

        NavTab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The codes start at 1, so 0 is not a content type.
     */
    public enum ContentType {
        FOLDER(1),
        VIDEO(2),
        DOCUMENT(3),
        TEST(4),
        LIVE(5);

        private int value;

        ContentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * STUDY_MATERIAL (7) is declared before LIVE_VIDEOS (6), so values() order does not follow the
     * codes, and ordinal differs from getValue() for these two.
     */
    public enum BatchSection {
        ATTENDANCE(0),
        STUDENTS(1),
        ASSIGNMENTS(2),
        ANNOUNCEMENTS(3),
        TESTS(4),
        VIDEOS(5),
        STUDY_MATERIAL(7),
        LIVE_VIDEOS(6);

        private int value;

        BatchSection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * LIVE maps to "liveClasses", so its string is not a lower-case form of its name.
     */
    public enum BatchTab {

        OVERVIEW("overview"),
        CONTENT("content"),
        STUDENTS("students"),
        ANNOUNCEMENTS("announcements"),
        UPDATES("updates"),
        LIVE("liveClasses");

        private String value;

        BatchTab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The codes start at 1. WITHOUT_ATTACHMENT is 1 and WITH_ATTACHMENT is 2.
     */
    public enum AttachmentMode {
        WITHOUT_ATTACHMENT(1),
        WITH_ATTACHMENT(2);

        private int value;

        AttachmentMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    public enum ViewMode {
        COUNT("count"),
        VIEW("view");

        private String value;

        ViewMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The value is mutable through setValue(), and a change applies to the shared constant for all
     * callers.
     */
    public enum FeeStatus {
        UNPAID("unpaid"),
        UPCOMING("upcoming"),
        PAID("paid");

        private String value;

        FeeStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum TestScreen {
        INSTRUCTIONS("INSTRUCTIONS"),
        TEST("TEST"),
        REPORT("REPORT"),
        SOLUTIONS("SOLUTIONS"),
        TEST_LISTING_SCREEN("TEST_LISTING_SCREEN");

        private String value;

        TestScreen(String value) {
            this.value = value;
        }

        /**
         * An exact, case-sensitive match on the screen string. An unknown string or null returns
         * null.
         */
        public static TestScreen valueOfState(String value) {
            for (TestScreen e : values()) {
                if (e.getValue().equals(value)) return e;
            }
            return null;
        }

        public String getValue() {
            return value;
        }


    }

    public enum RequestFilter {
        CURRENT("current"),
        REQUESTED("requested");

        private String value;

        RequestFilter(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The codes are in declaration order from 0. LENGTH is 3.
     */
    public enum SortOrder {
        RECENT(0),
        NAME_ASC(1),
        NAME_DESC(2),
        LENGTH(3);

        private int value;

        SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The strings are capitalised words such as "Payments", not upper case.
     */
    public enum ReportTab {
        INFO("Info"),
        BATCHES("Batches"),
        COURSES("Courses"),
        PERFORMANCE("Performance"),
        PAYMENTS("Payments"),
        ASSIGNMENTS("Assignments");

        private String value;

        ReportTab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * CREATED_AT uses "createdAt", the same key as SortField.CREATED_AT and
     * LeadSortOrder.RECENTLY_ADDED.
     */
    public enum SortKey {
        CREATED_AT("createdAt"),
        SUBMISSION_DATE("submissionDate");

        private String value;

        SortKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum SortField {
        NAME("name"),
        CREATED_AT("createdAt"),
        TITLE("title");

        private String value;

        SortField(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Changes the sort field name on the shared constant for every caller.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The values are human-readable text with spaces. COURSE_WITH_EXPIRY_DATE maps to "Course
     * Expiry Date", so match whole strings exactly.
     */
    public enum ValidityType {
        SINGLE_VALIDITY("Single Validity"),
        LIFETIME_VALIDITY("Lifetime Validity"),
        COURSE_WITH_EXPIRY_DATE("Course Expiry Date"),
        MULTIPLE_VALIDITY("Multiple Validity");

        private final String value;

        ValidityType(String type) {
            this.value = type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The keys are camelCase, and IS_CO_OWNER is "isCoowner" with a lower-case o.
     */
    public enum BatchPermission {
        IS_OWNER("isOwner"),
        IS_CO_OWNER("isCoowner"),
        CAN_MANAGE_STUDENTS("canManageStudents");

        private String value;

        BatchPermission(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum InstallmentType {
        /**
         * Both labels come from resources when the enum first loads, which needs
         * ValmeraApplication.context then. They keep that locale's text afterwards.
         */
        FIRST(ValmeraApplication.context.getString(R.string.first_installment), 0), LAST(ValmeraApplication.context.getString(R.string.all_installments), 1);
        private String name;
        private int index;

        InstallmentType(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the resource label, so displaying the constant shows localized text and not
         * FIRST or LAST.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
