/*
 * Finds and deletes ghost cams rules: rule ids enabled in the cams database that appear in the
 * content of no active, current-version cams_config document in the config database. repair drives
 * the flow: it reads the ids, reads the documents, keeps the ids that verifyIn finds in no
 * document, then removes each with deleteGhost in its own transaction. All methods share the
 * static connection settings, so the setters must run before repair for other databases to be
 * used.
 */
package com.fennoza.server;

import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.tuple.Tuple3;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CamsGF {

    /**
     * Connection settings for the cams database, used by the id read and by every delete;
     * setCamsCredentials replaces all three together.
     */
    private static String cams_url = "jdbc:derby:CAMSDB;create=false";
    private static String cams_user = "SA";
    private static String cams_pw = "";

    /**
     * Connection settings for the config database, used only by the document read.
     */
    private static String config_url = "jdbc:derby:CONFIGDB;create=false";
    private static String config_user = "SA";
    private static String config_pw = "";

    /**
     * The fields are plain statics, so a call here affects every later connection, including
     * deletes still to run in a repair already in progress.
     */
    public static void setCamsCredentials(String url, String user, String pw) {
        cams_url = url;
        cams_user = user;
        cams_pw = pw;
    }

    public static void setConfigCredentials(String url, String user, String pw) {
        config_url = url;
        config_user = user;
        config_pw = pw;
    }

    private static List<String> getActiveCamsRuleIds() {

        List<String> ruleIds = new ArrayList<>();

        try (Connection connection = DriverManager.getConnection(cams_url, cams_user, cams_pw)) {

            Statement statement = connection.createStatement();

            // Only rows whose ENABLED column equals the string 'true' are returned; any other
            // value leaves the rule out of the repair.
            ResultSet resultSet = statement.executeQuery(
                "select CAMS.RULECONFIG.ID from CAMS.RULECONFIG\n" +
                "where CAMS.RULECONFIG.ENABLED = 'true'"
            );

            while (resultSet.next()) {
                ruleIds.add(resultSet.getString(1));
            }

            Slf4jLoggerManager.getSystemLogger().info("CamsGF retrieved " + ruleIds.size() + " active cams rules from cams");

        } catch (SQLException e) {
            // The ids collected before the failure are returned, often none, so fewer or no ghosts
            // are found.
            Slf4jLoggerManager.getSystemLogger().info("CamsGF threw an exception", e);
        }

        return ruleIds;
    }

    private static List<Tuple3<String, String, String>> getActiveAlarmRuleDocuments() {

        List<Tuple3<String, String, String>> documents = new ArrayList<>();

        try (Connection connection = DriverManager.getConnection(config_url, config_user, config_pw)) {

            Statement statement = connection.createStatement();

            // The join on CURRENTVERSION keeps only the current version of each active cams_config
            // document, so an older version cannot keep a rule id counted as referenced.
            ResultSet resultSet = statement.executeQuery(
                "select \"CONFIG\".\"DOCUMENT\".\"DOCUMENTID\", \"CONFIG\".\"DOCUMENT\".\"DOCUMENTCONTENT\",  \"CONFIG\".\"DOCUMENT\".\"VERSION\", \"CONFIG\".\"DOCUMENTINFO\".\"TYPE\", \"CONFIG\".\"DOCUMENTINFO\".\"STATE\"\n" +
                "from \"CONFIG\".\"DOCUMENT\"\n" +
                "join \"CONFIG\".\"DOCUMENTINFO\"\n" +
                "on \"CONFIG\".\"DOCUMENT\".\"DOCUMENTID\" = \"CONFIG\".\"DOCUMENTINFO\".\"DOCUMENTID\"\n" +
                "join \"CONFIG\".\"CURRENTVERSION\"\n" +
                "on \"CONFIG\".\"DOCUMENT\".\"DOCUMENTID\" = \"CONFIG\".\"CURRENTVERSION\".\"DOCUMENTID\"\n" +
                "where \"CONFIG\".\"DOCUMENTINFO\".\"TYPE\" = 'cams_config'\n" +
                "and \"CONFIG\".\"DOCUMENTINFO\".\"STATE\" = 'ACTIVE'\n" +
                "and \"CONFIG\".\"DOCUMENT\".\"VERSION\" = \"CONFIG\".\"CURRENTVERSION\".\"VERSION\""
            );

            while (resultSet.next()) {
                // The tuple holds document id, content and version in that order; verifyIn
                // searches field two and logs fields one and three.
                Tuple3<String, String, String> row = new Tuple3<>(
                    resultSet.getString(1),
                    resultSet.getString(2),
                    resultSet.getString(3)
                );
                documents.add(row);
            }

            Slf4jLoggerManager.getSystemLogger().info("CamsGF retrieved " + documents.size() + " active alarm rules from configdb");

        } catch (SQLException e) {
            // On failure, null is returned so that repair deletes nothing.
            Slf4jLoggerManager.getSystemLogger().info("CamsGF threw an exception", e);
            return null;
        }

        return documents;
    }

    // Removes a rule from all three cams tables in one transaction; rolls back if any delete hits no rows.
    private static void deleteGhost(String ghostId) {

        Connection connection = null;

        try {

            connection = DriverManager.getConnection(cams_url, cams_user, cams_pw);
            // With auto-commit off, the three deletes commit or roll back together.
            connection.setAutoCommit(false);

            int count;

            PreparedStatement s0 = connection.prepareStatement(
                "delete from CAMS.RULECONFIGATTRIBUTES\n" +
                "where CAMS.RULECONFIGATTRIBUTES.ID = ?"
            );
            s0.setString(1, ghostId);
            count = s0.executeUpdate();
            // A rule with no rows in any one of the three tables fails here and is left whole,
            // since the throw leads to the rollback below.
            if (count <= 0) {
                Slf4jLoggerManager.getSystemLogger().info("failed to delete rule " + ghostId + " from camsdb RULECONFIGATTRIBUTES");
                throw new SQLException ("failed to delete rule");
            }

            PreparedStatement s1 = connection.prepareStatement(
                "delete from CAMS.RULECONFIGDOMAIN\n" +
                "where CAMS.RULECONFIGDOMAIN.RULE_ID = ?"
            );
            s1.setString(1, ghostId);
            count = s1.executeUpdate();
            if (count <= 0) {
                Slf4jLoggerManager.getSystemLogger().info("failed to delete rule " + ghostId + " from camsdb RULECONFIGDOMAIN");
                throw new SQLException ("failed to delete rule");
            }

            // RULECONFIG is cleared last, after the rows keyed by the same id in the other two
            // tables.
            PreparedStatement s2 = connection.prepareStatement(
                "delete from CAMS.RULECONFIG\n" +
                "where CAMS.RULECONFIG.ID = ?"
            );
            s2.setString(1, ghostId);
            count = s2.executeUpdate();
            if (count <= 0) {
                Slf4jLoggerManager.getSystemLogger().info("failed to delete rule " + ghostId + " from camsdb RULECONFIG");
                throw new SQLException ("failed to delete rule");
            }

            connection.commit();
            Slf4jLoggerManager.getSystemLogger().info("cams rule with id " + ghostId + " deleted");

        } catch (SQLException e) {
            // connection is null only when getConnection itself failed, leaving nothing to roll
            // back or close.
            if (connection != null) {
                try {
                    connection.rollback();
                } catch (SQLException e2) {
                    Slf4jLoggerManager.getSystemLogger().info("CamsGF rollback failed", e2);
                }
            }
            Slf4jLoggerManager.getSystemLogger().info("CamsGF threw an exception", e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e3) {
                    Slf4jLoggerManager.getSystemLogger().info("CamsGF failed to close connection", e3);
                }
            }
        }
    }

    // Returns the subjects that do not occur in the content of any target document.
    private static List<String> verifyIn(List<String> subjects, List<Tuple3<String, String, String>> targets, boolean verbose) {

        // Example: subjects [a1, b2] and one target whose content contains a1 give [b2].
        List<String> filtered = new ArrayList<>();

        for (String subject : subjects) {
            boolean found = false;
            for (Tuple3<String, String, String> target : targets) {
                // Matching is by substring, so id 12 counts as found in content holding 123; the
                // inner loop stops at the first match.
                if (target.two.contains(subject)) {
                    if (verbose) {
                        Slf4jLoggerManager.getSystemLogger().info(subject + " found in doc -> " + target.one + " with version -> " + target.three);
                    }
                    found = true;
                    break;
                }
            }
            if (found == false) {
                filtered.add(subject);
            }
        }

        return filtered;
    }

    // Deletes enabled cams rules that no active alarm rule document references.
    public static void repair() {
        List<String> ids = getActiveCamsRuleIds();
        List<Tuple3<String, String, String>> docs = getActiveAlarmRuleDocuments();
        // A successful but empty read is not caught here, so with no active documents every
        // enabled id becomes a ghost.
        if (docs == null) {
            return;
        }
        List<String> ghosts = verifyIn(ids, docs, false);
        Slf4jLoggerManager.getSystemLogger().info(ghosts.size() + " ghost rules found in camsdb") ;
        if (ghosts.size() > 0) {
            Slf4jLoggerManager.getSystemLogger().info("attempting to delete " + ghosts.size() + " ghost rules from camsdb");
            // Each ghost is deleted in its own transaction, so one failed delete leaves the others
            // committed.
            ghosts.forEach(CamsGF::deleteGhost);
        }
    }

}
