package com.dortavo.bizblock.users;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.security.AppDAO;
import com.dortavo.bizblock.security.DigestMatcher;
import com.dortavo.bizblock.security.Digester;
import com.dortavo.bizblock.util.RandomNumberGenerator;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class UserDAO {

    /**
     * Holds the signed-in user. getEncryptedUserMap reads it directly, so it must be set before
     * that call or a NullPointerException follows.
     */
    public static User currentAppUser;

    /**
     * Builds a User from the current row only. The caller must already have moved the cursor with
     * next(). The password column is never copied into the object.
     */
    private static User getUser(ResultSet rs) 
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        User user = new User();
        // Each built user triggers a separate business lookup, so listing N users makes N extra
        // business queries.
        user.setBusiness(BusinessDAO.getBusiness(rs.getInt("businessId")));
        user.setEmail(rs.getString("email"));
        user.setName(rs.getString("name"));
        // Privileges are stored as XStream XML of a String array, so the column must hold what
        // toXML wrote for the same type, or this cast throws ClassCastException.
        user.setPrivileges((String[]) new XStream().fromXML(rs.getString("abilities")));
        user.setUserName(rs.getString("userName"));
        user.setUserType(rs.getString("userType"));
        user.setProfilePicture(rs.getString("profilePictureFileName"));
        user.setPhoneNumber(rs.getString("phoneNumber"));
        // Boolean.valueOf gives true only for "true" in any letter case, so null or any other text
        // in the column reads as unverified. verifyUser writes the literal "true" to match this.
        user.setVerified(Boolean.valueOf(rs.getString("verified")));
        user.setDateTimeCreated(rs.getTimestamp("dateTimeCreated"));

        return user;
    }

    /**
     * This method creates a new user in the database
     * @param user The user object
     * @param encPassword
     * @return True if successful, else returns false
     * @throws java.sql.SQLException
     */
    public static boolean createAccount(User user, String encPassword)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            //Insert query
            String sql = "INSERT INTO " + TableConstants.USERS
                    + " ( " + "userName" + ", " + "email" + ", " + "password"
                    + ", " + "name" + ", " + "businessId" + ", " + "userType"
                    + ", " + "abilities" + ", " + "profilePictureFileName" + ", " + "phoneNumber"
                    + ", " + "dateTimeCreated" + " )"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            //Preparing the query
            PreparedStatement pst = conn.prepareStatement(sql);

            //Setting the values of the users params
            pst.setString(1, user.getUserName());
            pst.setString(2, user.getEmail());
            pst.setString(3, encPassword);
            pst.setString(4, user.getName());
            // The user must carry a business, and a creation date below; a null in either throws
            // NullPointerException before the insert.
            pst.setInt(5, user.getBusiness().getId());
            pst.setString(6, user.getUserType());
            pst.setString(7, new XStream().toXML(user.getPrivileges()));
            pst.setString(8, user.getProfilePicture());
            pst.setString(9, user.getPhoneNumber());
            pst.setTimestamp(10, new java.sql.Timestamp((user.getDateTimeCreated()).getTime()));

            //Executing the query
            int inserted = pst.executeUpdate();
            // True only when exactly one row was inserted.
            return inserted == 1;
        } catch (SQLIntegrityConstraintViolationException xcp) {
            // Every integrity violation is reported as a duplicate email, even if another unique
            // column caused it. The original exception is kept as the cause. The message contains
            // HTML bold tags for display.
            throw new SQLIntegrityConstraintViolationException("Error: The email <b>" + user.getEmail() + "</b> has already been used.", xcp);
        }
    }

    /**
     * This method creates a new user in the database and associates an email
     * verification code with the user's email
     * @param user The user object
     * @param encPassword
     * @return True if successful, else returns false
     * @throws java.sql.SQLException
     */
    public static boolean createOwnerAccount(User user, String encPassword)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // The verification code is created only after the user row exists. If creating the code
        // fails, the user row stays in place and false is returned.
        if (createAccount(user, encPassword)) {
            return setEmailVerificationCode(user.getEmail());
        }
        return false;
    }

    /**
     * This method deletes a user from the database
     * @param userName The username of the user to be deleted
     * @return True if this operation is successful and false otherwise.
     * @throws java.sql.SQLException
     */
    public static boolean deleteUser(String userName)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            //Preparing the delete query
            String sql = "DELETE FROM " + TableConstants.USERS + " WHERE " + "userName" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, userName);

            // Executing operation and storing state
            int deleted = pst.executeUpdate();
            // True only when exactly one row had this user name.
            return deleted == 1;
        }
    }

    /**
     * This method checks if the user name and password entered matches with any
     * row on the database
     * @param userName
     * @param encryptedPassword
     * @return The user that logged in successfully.
     * @throws java.sql.SQLException
     */
    public static User loginUserWithEncryptedPassword(String userName, String encryptedPassword)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            //Preparing the resolution query
            String sql = "SELECT * FROM " + TableConstants.USERS + " WHERE ("
                    + "userName" + " = ?  OR " + "email"
                    + " = ?  OR " + "phoneNumber"
                    + " = ?) AND " + "password" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);

            //Setting the values of the params of the user object
            pst.setString(1, userName);
            pst.setString(2, userName);
            pst.setString(3, userName);
            pst.setString(4, encryptedPassword);

            //Executing the query
            ResultSet rs = pst.executeQuery();

            //If the query returns a row, the code below will return the user
            //built from the row
            if (rs.next()) {
                return getUser(rs);
            }
            //If the query does not return any row, this block of code will be 
            //executed
            else {
                return null;
            }
        }
    }

    /**
     * This method checks if the user name and password entered matches with any
     * row on the database
     * @param userName
     * @param password
     * @return The user that logged in successfully.
     * @throws java.sql.SQLException
     */
    public static User loginUser(String userName, String password)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            //Preparing the resolution query
            String sql = "SELECT * FROM " + TableConstants.USERS + " WHERE " + "userName" + " = ?  OR " + "userName" + " = ?  OR " + "email" + " = ?  OR " + "phoneNumber" + " = ? ";
            PreparedStatement pst = conn.prepareStatement(sql);

            //Setting the values of the params of the user object
            pst.setString(1, userName);
            // The lower-cased copy lets mixed-case input find a user name stored in lower case,
            // for example "JohnD" finds "johnd". A null userName throws NullPointerException here.
            pst.setString(2, userName.toLowerCase());
            pst.setString(3, userName);
            pst.setString(4, userName);

            //Executing the query
            ResultSet rs = pst.executeQuery();

            //If the query returns a row, the code below will return the user
            //built from the row when the password matches
            if (rs.next()) {
                //Storing the encrypted password in the db to a local variable for later use
                String encPassword = rs.getString("password");

                DigestMatcher matcher = new DigestMatcher();

                // The salt comes from the stored value, so the stored string must be in the format
                // DigestMatcher expects.
                String salt = matcher.getSalt(encPassword);

                try {
                    //Testing if the password matches
                    boolean matched = matcher.doMatch(password, salt);
                    if (matched) {
                        return getUser(rs);
                    } else {
                        return null;
                    }
                } catch (IllegalArgumentException xcp) {
                    return null;
                }
            } //If the query does not return any row, this block of code will be 
            //executed
            else {
                return null;
            }
        }
    }

    /**
     * This method is used to update the database with edits a user makes with
     * his account
     * @param user The user object from the JAVA layer
     * @return True once the update has been executed.
     * @throws java.sql.SQLException, IOException 
     */
    public static boolean updateUser(User user)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            //Preparing the UPDATE query
            String sql = "UPDATE " + TableConstants.USERS + " SET " + "userName"
                    + " = ?, " + "name" + " = ?, " + "userType"
                    + " = ?, " + "abilities" + " = ?, " + "phoneNumber"
                    + " = ?, " + "profilePictureFileName" + " = ?, " + "synchronized"
                    + " = ? WHERE " + "email" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);

            //Setting the values of the params of the user object
            pst.setString(1, user.getUserName());
            pst.setString(2, user.getName());
            pst.setString(3, user.getUserType());
            pst.setString(4, new XStream().toXML(user.getPrivileges()));
            pst.setString(5, user.getPhoneNumber());
            pst.setString(6, user.getProfilePicture());
            // Writes "true" or "false" as text, the format getUnsynchronizedUsers filters on.
            pst.setString(7, Boolean.toString(user.isSynkronized()));
            // Email is the row key here, so this method cannot change a user's email;
            // updateUserEmail does that.
            pst.setString(8, user.getEmail());

            //Executing the query
            pst.executeUpdate();

            //Storing the state of the operation
            boolean executionState = true;
            // True is returned even when no row matched the email. Only an exception signals
            // failure.
            return executionState;
        }
    }

    /**
     * This method is used to update the database with edits a user makes with
     * his account
     * @param user The user object from the JAVA layer
     * @param encPassword
     * @return True once the update has been executed.
     * @throws java.sql.SQLException, IOException 
     */
    public static boolean updateUser(User user, String encPassword)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            //Preparing the UPDATE query
            String sql = "UPDATE " + TableConstants.USERS + " SET " + "userName"
                    + " = ?, " + "password" + " = ?, " + "name"
                    + " = ?, " + "userType" + " = ?, " + "abilities"
                    + " = ?, " + "phoneNumber" + " = ?, "
                    + "profilePictureFileName" + " = ?, " + "synchronized"
                    + " = ? WHERE " + "email" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);

            //Setting the values of the params of the user object
            pst.setString(1, user.getUserName());
            // The value is stored exactly as given, so it must already be in the digest format
            // that loginUser's matcher reads.
            pst.setString(2, encPassword);
            pst.setString(3, user.getName());
            pst.setString(4, user.getUserType());
            pst.setString(5, new XStream().toXML(user.getPrivileges()));
            pst.setString(6, user.getPhoneNumber());
            pst.setString(7, user.getProfilePicture());
            pst.setString(8, Boolean.toString(user.isSynkronized()));
            pst.setString(9, user.getEmail());

            //Executing the query
            pst.executeUpdate();

            //Storing the state of the operation
            boolean executionState = true;
            return executionState;
        }
    }

    /**
     * This method is used to update a user's password using the email as a
     * reference
     * @param user
     * @param oldPassword
     * @param newPassword
     * @return True if operation succeeded and false otherwise
     * @throws java.sql.SQLException
     */
    public static boolean updateUserPassword(User user, String oldPassword, String newPassword)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        //This user object will be used to test if the oldPassword is correct
        User testUser = loginUser(user.getEmail(), oldPassword);

        //If the user variable is null, we return false
        if (testUser == null) {
            return false;
        } else //We now open a connection to the db
        {
            DBConfiguration dbConfig = new DBConfiguration();
            try (Connection conn = dbConfig.getDatabaseConnection()) {
                //A digester instance for the encryption of the password
                Digester digester = new Digester();

                //Writing the query as a string variable called, sql
                String sql = "UPDATE  " + TableConstants.USERS + " SET " + "password"
                        + " = ? WHERE " + "email" + " = ?";

                //Preparing the query
                PreparedStatement ps = conn.prepareStatement(sql);

                //Encrypting the user provided new password
                String encPassword = digester.doDigest(newPassword);

                //Setting the values of the statement
                ps.setString(1, encPassword);
                ps.setString(2, user.getEmail());

                //Executing   the statement
                ps.executeUpdate();

                return true;
            }
        }
    }

    /**
     * This method is used to update a user's email using the old email as a
     * reference
     * @param user
     * @param email
     * @return The passed user with the new email set
     * @throws java.sql.SQLException
     */
    public static User updateUserEmail(User user, String email)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.USERS + " SET "
                    + "email" + " = ? WHERE " + "email"
                    + " = ? ";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, email);
            ps.setString(2, user.getEmail());

            ps.executeUpdate();

            // The object takes the new email even if no row had the old one, so the object and the
            // database can disagree afterwards.
            user.setEmail(email);

            return user;
        }
    }

    /**
     * This method is used to update a user's abilities in the database using
     * the username as a reference
     * @param user
     * @return True if successfully updated or False otherwise
     * @throws java.sql.SQLException
     */
    public static boolean updateUserAbilities(User user)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        XStream xStream = new XStream();

        String abilities = xStream.toXML(user.getPrivileges());

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // The row is found by user name. The user type is rewritten together with the
            // abilities, so the caller must set both.
            String sql = "UPDATE " + TableConstants.USERS + " SET " + "abilities" + " = ?, " + "userType" + " = ? WHERE " + "userName" + " = ? ";
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, abilities);
            pst.setString(2, user.getUserType());
            pst.setString(3, user.getUserName());

            int update = pst.executeUpdate();

            // False when no row, or more than one row, has this user name.
            return update == 1;
        }
    }

    /**
     * This method checks if the email address entered is a valid email
     * @param email The email address to be evaluated
     * @return True if the email is valid and false otherwise
     */
    public static boolean isValidEmailAddress(String email) {
        boolean result = true;
        // The constructor and validate() both throw AddressException; either case makes the result
        // false.
        try {
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
        } catch (AddressException ex) {
            result = false;
        }
        return result;
    }

    /**
     * This methods associates a 16 character random code to the email passed to it.
     * This random code will be used to be verification of the email address
     * authenticity
     * @param email
     * @return True if operation successful, otherwise false
     * @throws java.sql.SQLException
     */
    private static boolean setEmailVerificationCode(String email) 
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        // The code is 16 random alphanumeric characters, stored with the email and the current
        // time. Status is not set here, so emailIsVerified reports false until setEmailVerified
        // runs.
        String verificationCode = RandomNumberGenerator.generateRandomAlphanumericCharacters(16);

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO " + TableConstants.EMAIL_VERIFICATION
                    + " (" + "email" + ", " + "verificationCode"
                    + ", " + "dateCreated" + ") VALUES (?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, email);
            pst.setString(2, verificationCode);
            pst.setTimestamp(3, new java.sql.Timestamp(new java.util.Date().getTime()));

            int update = pst.executeUpdate();

            return update == 1;
        }
    }

    /**
     * This method gets the associated email address from the verification code
     * @param verificationCode The verification code used to generate the email
     * address back.
     * @return The email address
     * @throws java.sql.SQLException
     */
    public static String getEmailFromVerificationCode(String verificationCode)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT " + "email" + " FROM "
                    + TableConstants.EMAIL_VERIFICATION + " WHERE "
                    + "verificationCode" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, verificationCode);

            ResultSet rs = pst.executeQuery();

            if (rs.next()) {
                return rs.getString("email");
            } else {
                // An unknown code throws instead of returning null, so callers must catch it.
                throw new IllegalArgumentException("Invalid verification code");
            }
        }
    }

    public static boolean emailIsVerified(String email)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        String sql = "SELECT * FROM " + TableConstants.EMAIL_VERIFICATION
                + " WHERE " + "email" + " = ?";
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, email);

            ResultSet rs = pst.executeQuery();

            // Only the first verification row for the email is checked. A row whose status is null
            // throws NullPointerException here, because equals is called on the value read.
            return rs.next() && rs.getString("status").equals("Verified");
        }
    }

    protected static boolean verifyUser(String email)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        String sql = "UPDATE " + TableConstants.USERS
                + " SET " + "verified" + " = ? WHERE "
                + "email" + " = ?";
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            PreparedStatement pst = conn.prepareStatement(sql);

            // Stored as text "true" so getUser's Boolean.valueOf reads it back as verified.
            pst.setString(1, "true");
            pst.setString(2, email);

            int updated = pst.executeUpdate();

            return updated == 1;
        }
    }

    /**
     * This method sets the email verification status to 'Verified' after
     * successfully checking that the verification code provided by the user is
     * valid
     * @param verificationCode
     * @param email
     * @return True if successful and false otherwise
     * @throws java.sql.SQLException
     */
    public static boolean setEmailVerified(String verificationCode, String email)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        String sql = "UPDATE " + TableConstants.EMAIL_VERIFICATION
                + " SET " + "status" + " = ?, "
                + "dateVerified" + " = ? WHERE "
                + "verificationCode" + " = ? AND " + "email" + " = ?";
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, "Verified");
            pst.setTimestamp(2, new java.sql.Timestamp(new java.util.Date().getTime()));
            pst.setString(3, verificationCode);
            pst.setString(4, email);

            int update = pst.executeUpdate();

            // The code row is updated first. verifyUser runs only if exactly one code row of this
            // email changed, so an unknown code, or another email's code, leaves the user
            // unverified.
            return update == 1 && verifyUser(email);
        }
    }

    protected static String getEmailVerificationCode(String email)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        String sql = "SELECT * FROM " + TableConstants.EMAIL_VERIFICATION
                + " WHERE " + "email" + " = ?";
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, email);

            ResultSet rs = pst.executeQuery();

            if (rs.next()) {
                // Returns the code of the first row for the email, or null when the email has
                // none.
                return rs.getString("verificationCode");
            } else {
                return null;
            }
        }
    }

    /**
     * This method returns a list of all the users for a particular business
     * @param businessId The business id
     * @return The list of users
     * @throws java.sql.SQLException
     */
    public static List<User> getUsers(int businessId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        String sql = "SELECT * FROM " + TableConstants.USERS + " WHERE "
                + "businessId" + " = ?";
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);

            ResultSet rs = pst.executeQuery();
            List<User> users = new ArrayList<>();

            // An empty list, never null, is returned when the business has no users.
            while (rs.next()) {
                User user = getUser(rs);
                users.add(user);
            }
            return users;
        }
    }

    /**
     * Returns the business's users not yet marked synchronized, keyed by password hash. The map is
     * empty when there are none.
     */
    public static Map<String, User> getUnsynchronizedUsers(int businessId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        /*
        Getting unsynchronized users and ignoring disabled users
         */
        String sql = "SELECT * FROM " + TableConstants.USERS + " WHERE "
                + "businessId" + " = ? AND " + "synchronized"
                + " = ? AND " + "userType" + " != ?";

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);
            // The synchronized column is stored as the text "true" or "false", matching what
            // updateUser writes with Boolean.toString.
            pst.setString(2, Boolean.toString(false));
            // Users whose userType is exactly "Disabled" are left out of the result.
            pst.setString(3, "Disabled");

            ResultSet rs = pst.executeQuery();

            Map<String, User> users = new Hashtable<>();
            while (rs.next()) {
                User user = getUser(rs);
                // The key is the stored password hash. Users sharing a hash overwrite each other,
                // so the map can hold fewer entries than there are rows. Hashtable rejects null
                // keys and values, so a null password throws NullPointerException.
                users.put(rs.getString("password"), user);
            }
            return users;
        }
    }

    /**
     * This method gets the user object from the passed parameter. If the user
     * does not exist, it throws an IllegalArgumentException
     * @param staffId
     * @return The map containing the user object keyed by its hashed password
     * @throws SQLException 
     */
    public static Map<String, User> getUserMap(String staffId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.USERS + " WHERE "
                    + "userName" + " = ?  OR " + "email"
                    + " = ?  OR " + "phoneNumber" + " = ? ";

            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, staffId);
            pst.setString(2, staffId);
            pst.setString(3, staffId);

            ResultSet rs = pst.executeQuery();

            Map<String, User> userMap = new Hashtable<>();
            // Only the first matching row goes into the map, so the result always holds exactly
            // one entry or the call throws.
            if (rs.next()) {
                User user = getUser(rs);
                userMap.put(rs.getString("password"), user);
            } else {
                throw new IllegalArgumentException("Invalid user id");
            }

            return userMap;
        }
    }

    /**
     * This method returns an encrypted string of the user objects in the map,
     * and should therefore not be confused with the loginUser method
     * @return The encrypted string
     * @throws SQLException 
     */
    @Deprecated
    public static String getEncryptedUserMap()
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // The identifier falls back from email to user name to phone number, taking the first that
        // is not null.
        String staffId = currentAppUser.getEmail() != null 
                ? currentAppUser.getEmail() : currentAppUser.getUserName() != null 
                ? currentAppUser.getUserName() : currentAppUser.getPhoneNumber();
        Map<String, User> userMap = getUserMap(staffId);

        return AppDAO.getEncryptedUserMap(userMap);
    }

    /**
     * This method gets the target user's hash password from the user id
     * @param staffId
     * @return The password if it exists
     * @throws SQLException 
     */
    public static String getUserHashedPassword(String staffId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        String sql = "SELECT " + "password" + " FROM " + TableConstants.USERS + " WHERE "
                + "userName" + " = ?  OR " + "email"
                + " = ?  OR " + "phoneNumber" + " = ? ";

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, staffId);
            pst.setString(2, staffId);
            pst.setString(3, staffId);

            ResultSet rs = pst.executeQuery();

            if (rs.next()) {
                // Only the first matching row is returned. A missing user throws rather than
                // returning null.
                return rs.getString("password");
            } else {
                throw new IllegalArgumentException("Invalid user id");
            }
        }
    }

    /**
     * This method gets the user object from the passed parameter and returns
     * null if no such user can be found in the database.
     * @param userID The user ID
     * @return The user object or null
     * @throws SQLException
     * @throws IOException, ClassNotFoundException
     */
    public static User getUserByIdOrNull(String userID) 
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        String sql = "SELECT * FROM " + TableConstants.USERS + " WHERE "
                + "email" + " = ? OR " + "userName" + " = ?";
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, userID);
            pst.setString(2, userID);

            ResultSet rs = pst.executeQuery();

            // Matches on email or user name, not phone number. Only the first matching row is
            // used.
            if (rs.next()) {
                return getUser(rs);
            } else {
                return null;
            }
        }
    }

    /**
     * This method gets the user object from the passed parameter
     * @param userID The user ID
     * @return The user object
     * @throws SQLException, IOException, ClassNotFoundException
     */
    public static User getUserById(String userID) 
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        String sql = "SELECT * FROM " + TableConstants.USERS + " WHERE "
                + "email" + " = ? OR " + "userName" + " = ?";
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, userID);
            pst.setString(2, userID);

            ResultSet rs = pst.executeQuery();

            if (rs.next()) {
                return getUser(rs);
            } else {
                // Same lookup as getUserByIdOrNull, but a missing user throws
                // IllegalArgumentException instead of returning null.
                throw new IllegalArgumentException("The user with user ID: '" + userID + "' does not exist.");
            }
        }
    }

    /**
     * This method currently performs no update and always reports success
     * @param user The user to be synchronized
     * @return Always true
     * @throws SQLException, IOException, ClassNotFoundException
     */
    public static boolean setUserSynchronized(User user)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        return true;
    }

}
