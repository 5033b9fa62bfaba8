/*
 * Singleton facade through which app code registers, sets and clears user-profile variables on the
 * service's user profile manager. Each static setter turns its argument into a string (booleans as
 * "1" or "0", locations as "longitude,latitude", dates through DateFormatter), tags it with a
 * VariableType and a VariableSource, and hands it to one of four instance operations. Until
 * setArtisanService gets a non-null service, those operations are stored as
 * QueuedUserVariableOperation entries in profileSetupQueue. Setting a service replays them in call
 * order and then empties the queue, after which calls go straight to the service.
 */
package com.dorvilor.incodeapi;

import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.push.PushPreferences;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArtisanProfileManager {

    /**
     * Receives calls only while initialized is true.
     */
    private IArtisanService service;

    /**
     * Sent as the lowercase strings from toString, with NA sent as "NA".
     */
    public enum Gender {
        Male("male"),
        Female("female"),
        NA("NA");
        

        private String string;

        Gender(String thing) {
            string = thing;
        }

        @Override
        public final String toString() {
            return string;
        }
    }

    /**
     * Each constant's toString is the key sent to the service, e.g. AvatarURL is sent as
     * "avatarUrl".
     */
    public enum UserProfileVariableName {
        SharedUserId("sharedUserId"),
        Age("age"),
        Prefix("prefix"),
        FirstName("firstName"),
        MiddleName("middleName"),
        LastName("lastName"),
        Suffix("suffix"),
        Email("email"),
        PhoneNumber("phoneNumber"),
        Company("company"),
        URL("url"),
        FirstSeen("firstSeen"),
        SignUpDate("signUpDate"),
        TwitterName("twitterName"),
        Facebook("facebook"),
        OptedOutOfPush("optedOutOfPush"),
        OptedOutOfText("optedOutOfText"),
        OptedOutOfEmail("optedOutOfEmail"),
        StreetAddress("streetAddress"),
        StreetAddress2("streetAddress2"),
        City("city"),
        StateProvince("stateProvince"),
        Country("country"),
        PostalCode("postalCode"),
        ReferralSource("referralSource"),
        AvatarURL("avatarUrl"),
        Gender("gender");


        private String string;

        UserProfileVariableName(String thing) {
            string = thing;
        }

        @Override
        public final String toString() {
            return string;
        }
    }


    //If profile calls are made before the service is set, we add them to this queue to be executed once it is set.
    public enum QueueOperationType {
        REGISTER,
        SET,
        CLEAR_PROFILE,
        CLEAR_VARIABLE
    }

    /**
     * Non-static inner class, so each queued entry replays through the enclosing singleton's own
     * methods.
     */
    public class QueuedUserVariableOperation {

        private QueueOperationType operationType;
        private String variable;
        private String value;
        private VariableType type;
        private VariableSource source;

        public QueuedUserVariableOperation(QueueOperationType operationType, String variable, String value,
                                           VariableType type, VariableSource source) {
            this.operationType = operationType;
            this.variable = variable;
            this.value = value;
            this.type = type;
            this.source = source;
        }

        public QueueOperationType getOperation() {
            return operationType;
        }

        public String getVariable() {
            return variable;
        }

        public String getValue() {
            return value;
        }

        public VariableType getType() {
            return type;
        }

        public VariableSource getSource() {
            return source;
        }

        /**
         * Dispatches to the same methods that queued the entry; initialized is already true, so
         * they reach the service instead of queuing again. CLEAR_VARIABLE stores the raw name,
         * which is stripped only now inside _clearVariableValue.
         */
        public void execute() {
            if (QueueOperationType.REGISTER.equals(this.operationType)) {
                registerUserVariable(this.variable, this.value, this.type, this.source);
            } else if (QueueOperationType.SET.equals(this.operationType)) {
                setUserVariable(this.variable, this.value, this.type, this.source);
            } else if (QueueOperationType.CLEAR_PROFILE.equals(this.operationType)) {
                clearAllUserVariables();
            } else if (QueueOperationType.CLEAR_VARIABLE.equals(this.operationType)) {
                clearVariableValue(this.variable);
            }
        }
    }

    /**
     * Pending operations in call order; swapped for a new empty list after replay.
     */
    private List<QueuedUserVariableOperation> profileSetupQueue = new ArrayList<QueuedUserVariableOperation>();
    /**
     * While false, every profile operation is queued instead of sent.
     */
    private boolean initialized = false;


    /**
     * Private, so the holder's INSTANCE is the only manager.
     */
    private ArtisanProfileManager() {}


    public void setArtisanService(IArtisanService artisanService) {
        //Run the queued operations once a service is set
        service = artisanService;
        // Reset first, so passing null puts the manager back into queuing mode for later calls.
        this.initialized = false;
        if (this.service != null) {
            // Set before replay: if the executed operations queued again, appending to the list
            // during the for-each loop would make its iterator throw
            // ConcurrentModificationException.
            this.initialized = true;
            for (QueuedUserVariableOperation operation : this.profileSetupQueue) {
                operation.execute();
            }
            this.profileSetupQueue = new ArrayList<QueuedUserVariableOperation>();
        }
    }

    //Singleton class logic, the lazy way
    private static class ArtisanProfileManagerInstanceHolder {
        /**
         * The JVM initializes the holder class, and so builds the instance, once, on the first
         * getInstance call.
         */
        private static final ArtisanProfileManager INSTANCE = new ArtisanProfileManager();
    }

    public static ArtisanProfileManager getInstance() {

        return ArtisanProfileManagerInstanceHolder.INSTANCE;

    }

    //Pre-defined Profile Variables.

    public static void setSharedUserId(String identifier) {
        getInstance().registerUserVariable(UserProfileVariableName.SharedUserId.toString(), identifier, VariableType.STRING, VariableSource.ARTISAN);
    }

    /**
     * Either sends the registration now or queues a REGISTER entry with the same four values for
     * setArtisanService to replay.
     */
    private void registerUserVariable(String variable, String value, VariableType type, VariableSource source) {
        if (this.initialized) {
            service.getUserProfileManager().registerVariable(variable, value, type, source);
        } else {
            profileSetupQueue.add(new QueuedUserVariableOperation(QueueOperationType.REGISTER, variable, value, type, source));
        }
    }

    public static void setUserAge(Integer age) {
        // age must not be null, since toString is called on it; 30 is sent as "30" with type
        // FLOAT.
        getInstance().registerUserVariable(UserProfileVariableName.Age.toString(), age.toString(), VariableType.FLOAT, VariableSource.ARTISAN);
    }

    public static void setUserPrefix(String prefix) {
        getInstance().registerUserVariable(UserProfileVariableName.Prefix.toString(), prefix, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserFirstName(String firstName) {
        getInstance().registerUserVariable(UserProfileVariableName.FirstName.toString(), firstName, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserMiddleName(String middleName) {
        getInstance().registerUserVariable(UserProfileVariableName.MiddleName.toString(), middleName, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserLastName(String lastName) {
        getInstance().registerUserVariable(UserProfileVariableName.LastName.toString(), lastName, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserSuffix(String suffix) {
        getInstance().registerUserVariable(UserProfileVariableName.Suffix.toString(), suffix, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserEmail(String email) {
        getInstance().registerUserVariable(UserProfileVariableName.Email.toString(), email, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserPhoneNumber(String phoneNumber) {
        getInstance().registerUserVariable(UserProfileVariableName.PhoneNumber.toString(), phoneNumber, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserCompany(String company) {
        getInstance().registerUserVariable(UserProfileVariableName.Company.toString(), company, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserUrl(String url) {
        getInstance().registerUserVariable(UserProfileVariableName.URL.toString(), url, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserFirstSeen(Date dateFirstSeen) {

        // A null date passes through dateToString as a null value.
        getInstance().registerUserVariable(UserProfileVariableName.FirstSeen.toString(), dateToString(dateFirstSeen), VariableType.DATETIME, VariableSource.ARTISAN);
    }

    public static void setUserSignUpDate(Date signUpDate) {
        getInstance().registerUserVariable(UserProfileVariableName.SignUpDate.toString(), dateToString(signUpDate), VariableType.DATETIME, VariableSource.ARTISAN);
    }

    public static void setUserTwitterName(String twitterName) {
        getInstance().registerUserVariable(UserProfileVariableName.TwitterName.toString(), twitterName, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserFacebook(String facebookId) {
        getInstance().registerUserVariable(UserProfileVariableName.Facebook.toString(), facebookId, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setOptedOutOfPush(boolean optedOut) {
        getInstance()._setOptedOutOfPush(optedOut);
    }

    private void _setOptedOutOfPush(boolean optedOut) {
        registerUserVariable(UserProfileVariableName.OptedOutOfPush.toString(), boolToString(optedOut), VariableType.STRING, VariableSource.ARTISAN);
        // Push preferences change at once, even while the profile call is still queued. Opting out
        // stores "1" and disables push; opting in stores "0" and enables it.
        PushPreferences.setEnabled(!optedOut);
    }

    public static void setOptedOutOfText(boolean optedOut) {
        getInstance().registerUserVariable(UserProfileVariableName.OptedOutOfText.toString(), boolToString(optedOut), VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setOptedOutOfEmail(boolean optedOut) {
        getInstance().registerUserVariable(UserProfileVariableName.OptedOutOfEmail.toString(), boolToString(optedOut), VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserStreetAddress(String streetAddress) {
        getInstance().registerUserVariable(UserProfileVariableName.StreetAddress.toString(), streetAddress, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserStreetAddress2(String streetAddress2) {
        getInstance().registerUserVariable(UserProfileVariableName.StreetAddress2.toString(), streetAddress2, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserCity(String city) {
        getInstance().registerUserVariable(UserProfileVariableName.City.toString(), city, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserStateProvince(String stateProvince) {
        getInstance().registerUserVariable(UserProfileVariableName.StateProvince.toString(), stateProvince, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserCountry(String country) {
        getInstance().registerUserVariable(UserProfileVariableName.Country.toString(), country, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserPostalCode(String postalCode) {
        getInstance().registerUserVariable(UserProfileVariableName.PostalCode.toString(), postalCode, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserReferralSource(String referralSource) {
        getInstance().registerUserVariable(UserProfileVariableName.ReferralSource.toString(), referralSource, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setUserAvatarURL(String avatarUrl) {
        getInstance().registerUserVariable(UserProfileVariableName.AvatarURL.toString(), avatarUrl, VariableType.STRING, VariableSource.ARTISAN);
    }

    public static void setGender(Gender gender) {
        // gender must not be null; Gender.Female is sent as "female".
        getInstance().registerUserVariable(UserProfileVariableName.Gender.toString(), gender.toString(), VariableType.STRING, VariableSource.ARTISAN);
    }


    @Deprecated
    public static void setPushEnabled(boolean isEnabled) {
        // Inverts the flag, so setPushEnabled(true) stores optedOutOfPush as "0" and enables push.
        getInstance()._setOptedOutOfPush(!isEnabled);
    }


    // Register Custom User Variables


    //register methods with null value



    public static void registerString(String variableName) {
        // Registers the name and its type with no value.
        getInstance()._registerString(variableName, null);
    }

    public static void registerNumber(String variableName) {
        getInstance()._registerNumber(variableName, null);
    }

    public static void registerDateTime(String variableName) {
        getInstance()._registerDateTime(variableName, null);
    }

    public static void registerLocation(String variableName) {
        getInstance()._registerLocation(variableName, null);
    }

    //register methods with values




    public static void registerString(String variableName, String value) {
        getInstance()._registerString(variableName, value);
    }

    private void _registerString(String variableName, String value) {
        // Custom names keep only letters, digits, '_' and '-', and are tagged with the CUSTOM
        // source.
        registerUserVariable(stripSpecialCharacters(variableName), value, VariableType.STRING, VariableSource.CUSTOM);
    }





    public static void registerNumber(String variableName, Number value) {
        getInstance()._registerNumber(variableName, value);
    }

    private void _registerNumber(String variableName, Number value) {
        // A null Number stays null; otherwise its toString is sent, so Integer 5 gives "5" and
        // Double 2.5 gives "2.5".
        registerUserVariable(stripSpecialCharacters(variableName), value == null ? null : value.toString(), VariableType.FLOAT, VariableSource.CUSTOM);
    }





    public static void registerDateTime(String variableName, Date value) {
        getInstance()._registerDateTime(variableName, value);
    }

    private void _registerDateTime(String variableName, Date value) {
        registerUserVariable(stripSpecialCharacters(variableName), dateToString(value), VariableType.DATETIME, VariableSource.CUSTOM);
    }





    public static void registerLocation(String variableName, ArtisanLocationValue value) {
        getInstance()._registerLocation(variableName, value);
    }

    private void _registerLocation(String variableName, ArtisanLocationValue value) {
        // A null location becomes a null value through createLocationString.
        registerUserVariable(stripSpecialCharacters(variableName), createLocationString(value), VariableType.GEOLOCATION, VariableSource.CUSTOM);
    }





    // Set Custom User Variables Values


    public static void setStringValue(String variableName, String value) {
        getInstance()._setStringValue(variableName, value);
    }

    private void _setStringValue(String variableName, String value) {
        setUserVariable(stripSpecialCharacters(variableName), value, VariableType.STRING, VariableSource.CUSTOM);
    }

    /**
     * Mirrors registerUserVariable, but calls setVariable and queues SET entries.
     */
    private void setUserVariable(String variable, String value, VariableType type, VariableSource source) {
        if (this.initialized) {
            service.getUserProfileManager().setVariable(variable, value, type, source);
        } else {
            //If the service is not yet set, queue the call and execute it once the service is set
            profileSetupQueue.add(new QueuedUserVariableOperation(QueueOperationType.SET, variable, value, type, source));
        }
    }


    public static void setNumberValue(String variableName, Number value) {
        getInstance()._setNumberValue(variableName, value);
    }

    private void _setNumberValue(String variableName, Number value) {
        setUserVariable(stripSpecialCharacters(variableName), value == null ? null : value.toString(), VariableType.FLOAT, VariableSource.CUSTOM);
    }




    public static void setDateTimeValue(String variableName, Date value) {
        getInstance()._setDateTimeValue(variableName, value);
    }

    private void _setDateTimeValue(String variableName, Date value) {
        setUserVariable(stripSpecialCharacters(variableName), dateToString(value), VariableType.DATETIME, VariableSource.CUSTOM);
    }




    public static void setLocationValue(String variableName, ArtisanLocationValue value) {
        getInstance()._setLocationValue(variableName, value);
    }

    private void _setLocationValue(String variableName, ArtisanLocationValue value) {
        setUserVariable(stripSpecialCharacters(variableName), createLocationString(value), VariableType.GEOLOCATION, VariableSource.CUSTOM);
    }







    public static void clearProfile() {
        getInstance().clearAllUserVariables();
    }

    private void clearAllUserVariables() {
        if (this.initialized) {
            // A queued clear replays at its position, after the operations queued before it and
            // before those queued after it.
            service.getUserProfileManager().clearAll();
        } else {
            //If the service is not yet set, queue the call and execute it once the service is set
            profileSetupQueue.add(new QueuedUserVariableOperation(QueueOperationType.CLEAR_PROFILE, null, null, null, null));
        }
    }

    public static void clearVariableValue(String variableName) {
        getInstance()._clearVariableValue(variableName);
    }

    private void _clearVariableValue(String variableName) {
        if (this.initialized) {
            // The name is stripped on this path; a queued entry stores the raw name and is
            // stripped when it replays through this method.
            service.getUserProfileManager().clearVariable(stripSpecialCharacters(variableName), true);
        } else {
            //If the service is not yet set, queue the call and execute it once the service is set
            profileSetupQueue.add(new QueuedUserVariableOperation(QueueOperationType.CLEAR_VARIABLE, variableName, null, null, null));
        }
    }




    protected String createLocationString(ArtisanLocationValue location) {
        // Longitude comes first, so longitude -0.12 and latitude 51.5 give "-0.12,51.5".
        return location == null ? null : location.getLongitude() + "," + location.getLatitude();
    }

    protected String stripSpecialCharacters(String oldString) {
        if (oldString == null) {
            return null;
        }

        final String ALLOWED_CHARACTERS = "_-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01123456789";

        StringBuffer buffer = new StringBuffer(oldString.length());

        // Keeps the allowed characters in their order, e.g. "my var.name!" becomes "myvarname". A
        // name with none of them yields an empty string, not null.
        for (char c : oldString.toCharArray()) {
            if (ALLOWED_CHARACTERS.indexOf(c) >= 0) {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }

    protected static String boolToString(boolean b) {
        // true is sent as "1" and false as "0".
        return b ? "1" : "0";
    }

    protected static boolean stringToBool(String s) {
        // Only the exact string "1" gives true; null, "0" or "true" give false.
        return "1".equals(s) ? true : false;
    }

    protected static String dateToString(Date date) {
        // A null date stays null, so clearing-style calls can pass it through.
        return date == null ? null : DateFormatter.format(date);
    }

    //Returns a copy of the pending profile operations
    protected List<QueuedUserVariableOperation> getProfileSetupQueue() {
        // Changes to the returned list do not alter the pending queue.
        return new ArrayList<QueuedUserVariableOperation>(this.profileSetupQueue);
    }
}
