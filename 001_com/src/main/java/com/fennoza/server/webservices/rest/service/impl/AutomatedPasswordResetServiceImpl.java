package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.webservices.rest.service.AutomatedPasswordResetService;
import com.fennoza.server.webservices.rest.service.AutomatedPasswordResetService.TokenState;
import com.fennoza.server.webservices.rest.service.AutomatedPasswordResetService.TokenType;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.RandomStringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Implementation of the automated password reset service.  Provides the logic for generating and validating tokens
 * of varying token types, and storing those tokens in the database.
 */
public class AutomatedPasswordResetServiceImpl implements AutomatedPasswordResetService {
    /**
     * Policy values read through this manager are in minutes; the code converts them to
     * milliseconds before comparing them with timestamps.
     */
    private final  PolicyManager policyManager;
    /**
     * Sixteen letters or digits, drawn from SECURE_RANDOM. With 62 symbols that gives about 4.8e28
     * possible tokens.
     */
    private static final int TOKEN_LENGTH = 16;
    private static final int TOKEN_GENERATION_RETRIES = 100;
    /**
     * Caps how many initial tokens are kept per user. Used and expired ones count towards the cap,
     * and the newest are kept.
     */
    private static final int MAX_INITIAL_TOKENS = 5;
    private static final int MAX_SECOND_TOKENS = 5;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    Logger log = Slf4jLoggerManager.getSystemLogger();
    private final UserSettingsDAO userSettingsDAO;
    private final ObjectMapper mapper = new ObjectMapper();

    public AutomatedPasswordResetServiceImpl(UserSettingsDAO userSettingsDAO, PolicyManager policyManager) {
        this.userSettingsDAO = userSettingsDAO;
        this.policyManager = policyManager;

    }

    /**
     * Generate and store an initial token.
     * NOTE: If we already have one before the renew threshold is hit we don't generate a new one
     *
     * @throws AutomatedPasswordResetServiceException
     * @return the existing or newly generated initial token
     */
   @Override
    public String getInitialToken(RBACPrincipal principal, TokenType tokenType) throws AutomatedPasswordResetServiceException {
        // Retrieve the stored initial tokens for the user so we can check if we should re-use an existing token
       List<PasswordResetToken> initialTokenCodes = updateTokenExpiryStates(principal,
               retrieveTokens(principal.getUuid(), PASSWORD_RESET_SETTINGS.INITIAL_TOKENS));

        // The stored initial list is kept newest first by removeOldestIfRequired, so index 0 is
        // the most recent token.
        String tokenToGive;
        // The empty check must come first so get(0) is never called on an empty list.
        if(initialTokenCodes.isEmpty() || !canReuseInitialToken(initialTokenCodes.get(0), principal, tokenType)) {

            // Generate the code
            String newToken = generateToken(initialTokenCodes);

            // Expire old tokens so that we don't have more than one that is valid!
            initialTokenCodes.forEach(tokenCode -> {
                // Only one initial token may be OK at a time. Used and already expired tokens keep
                // their state for later status answers.
                if(tokenCode.getState() == TokenState.OK) {
                    tokenCode.setState(TokenState.EXPIRED);
                }
            });

            // Add the new code to the list
            initialTokenCodes.add(new PasswordResetToken(newToken, TokenState.OK, System.currentTimeMillis(), tokenType));

            // filter out the older code if there are enough
            List<PasswordResetToken> filteredCodes = removeOldestIfRequired(initialTokenCodes, MAX_INITIAL_TOKENS);

            // Store the codes
            storeTokens(principal.getUuid(), filteredCodes, PASSWORD_RESET_SETTINGS.INITIAL_TOKENS);

            tokenToGive = newToken;
        }
        else {
            // return the existing token
            tokenToGive = initialTokenCodes.get(0).getToken();
        }
        return tokenToGive;
    }
    private boolean canReuseInitialToken(PasswordResetToken initialTokenCode, RBACPrincipal principal, TokenType tokenType) throws AutomatedPasswordResetServiceException {
        // The token can be re-used while it is of the same type, still valid and younger than the renew threshold
        // policy for its type
       long timeDifference = System.currentTimeMillis() - initialTokenCode.getTimeStamp();
       // The expiry pass has already run, so an OK token here is also inside its validity period.
       // For example, with a 10 minute threshold a 9 minute old token is reused, while a 10 minute
       // old one is replaced.
       return tokenType == initialTokenCode.getTokenType() && initialTokenCode.getState() == TokenState.OK &&
                timeDifference < TimeUnit.MINUTES.toMillis(renewThresholdForType(principal, tokenType));
    }

    /**
     * Retrieve the renew threshold period for the supplied token type
     * @param principal the user to fetch the data for
     * @param tokenType the token type to fetch the data for
     * @return the renew threshold value in minutes
     */
    @SneakyThrows
    public long renewThresholdForType(RBACPrincipal principal, TokenType tokenType) throws AutomatedPasswordResetServiceException {
        // Only the two initial types have a renew threshold. SECONDARY and any other type end in
        // the "unknown token type" exception.
        try {
            if(tokenType == TokenType.INITIAL_NEW_USER) {
                return policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, principal, "first_token_renew_threshold", Long.class);
            } else if(tokenType == TokenType.INITIAL_PASSWORD_RESET) {
                return policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, principal, "first_token_renew_threshold_password_reset", Long.class);
            } else {
                throw new AutomatedPasswordResetServiceException("unknown token type");
            }
        } catch (PolicyManagerException e) {
            log.warn("AutomatedPasswordResetService:: Failed to retrieve automated email account policy data");
            throw new AutomatedPasswordResetServiceException("Failed to retrieve automated email account policy data");
        }
    }

    /**
     * Validates and consumes the supplied initial code for the user and, if it is valid, exchanges it for a newly
     * generated second token.
     *
     * @return the generated second token
     */
    @Override
    public String exchange(RBACPrincipal principal, String code) throws AutomatedPasswordResetServiceException {
        // Validate the code
       TokenState tokenState = validateAndConsumeInitialToken(principal, code);

       // The initial token has already been stored as USED before this switch. If second token
       // generation then fails, the code stays consumed.
       switch (tokenState) {
            case OK: return generateAndStoreSecondToken(principal);
            // USED, INVALID and EXPIRED each map to their own exception type so callers can tell
            // them apart.
            case USED: throw new AutomatedPasswordResetServiceUsedException();
            case INVALID: throw new AutomatedPasswordResetServiceInvalidException();
            case EXPIRED: throw new AutomatedPasswordResetServiceExpiredException();
            default: throw new AutomatedPasswordResetServiceException();
        }
    }

    /**
     * Generate and add a new second token.
     * @return the generated token
     */
    private String generateAndStoreSecondToken(RBACPrincipal principal) throws AutomatedPasswordResetServiceException {
       // Unlike initial tokens, earlier second tokens are not expired here. Up to
       // MAX_SECOND_TOKENS of them can be OK at the same time.
       List<PasswordResetToken> secondTokenCodes = retrieveTokens(principal.getUuid(),
                PASSWORD_RESET_SETTINGS.SECOND_TOKENS);
       String newToken = generateToken(secondTokenCodes);

        // Add the new code to the list
        secondTokenCodes.add(new PasswordResetToken(newToken, TokenState.OK, System.currentTimeMillis(), TokenType.SECONDARY));

        // filter out the older code if there are enough
       List<PasswordResetToken> filteredCodes = removeOldestIfRequired(secondTokenCodes, MAX_SECOND_TOKENS);

        // Store the codes
        storeTokens(principal.getUuid(), filteredCodes, PASSWORD_RESET_SETTINGS.SECOND_TOKENS);

        return newToken;
    }

    /**
     * Check whether the supplied token is valid against the stored initial tokens.  If it is then it will be consumed
     * so subsequent attempts to use the code will be rejected.
     *
     * @param token the token to check
     * @return OK if the code was valid, otherwise the state of the matching token or INVALID
     */
    @Override
    public TokenState validateAndConsumeInitialToken(RBACPrincipal principal, String token) throws AutomatedPasswordResetServiceException {
        // The list is stored again whatever the result, so expiry changes are persisted even for
        // INVALID codes.
        List<PasswordResetToken> initialTokens = updateTokenExpiryStates(principal, retrieveTokens(principal.getUuid(), PASSWORD_RESET_SETTINGS.INITIAL_TOKENS));
        TokenState tokenState = validateAndUpdateTokenState(token, initialTokens);
        storeTokens(principal.getUuid(), initialTokens, PASSWORD_RESET_SETTINGS.INITIAL_TOKENS);

        return tokenState;
    }

    /**
     * Check whether the supplied token is valid against the stored second tokens.  If it is then it will be consumed
     * so subsequent attempts to use the code will be rejected.
     *
     * @param token the token to check
     * @return OK if the code was valid, otherwise the state of the matching token or INVALID
     */
    @Override
    public TokenState validateAndConsumeSecondToken(RBACPrincipal principal, String token) throws AutomatedPasswordResetServiceException {
        List<PasswordResetToken> secondTokens = updateTokenExpiryStates(principal, retrieveTokens(principal.getUuid(),
                PASSWORD_RESET_SETTINGS.SECOND_TOKENS));
        TokenState tokenState = validateAndUpdateTokenState(token, secondTokens);
        storeTokens(principal.getUuid(), secondTokens, PASSWORD_RESET_SETTINGS.SECOND_TOKENS);
        return tokenState;
    }

    /**
     * Check whether the supplied token is valid against the stored tokens.  n.b. this does not 'consume' the token
     * which means if it is valid the token can still be used.
     *
     * The purpose of this function is to do sanity check validation of the second token without 'consuming' it
     *
     * @param token the token to check
     * @return OK if the code is valid, otherwise the state of the matching token or INVALID
     */
    @Override
    public TokenState validateSecondToken(RBACPrincipal principal, String token) throws AutomatedPasswordResetServiceException {
        // Nothing is stored here, so the in-memory consumption and expiry updates are discarded
        // and the token stays usable.
        List<PasswordResetToken> secondTokens = updateTokenExpiryStates(principal, retrieveTokens(principal.getUuid(),
                PASSWORD_RESET_SETTINGS.SECOND_TOKENS));
        return validateAndUpdateTokenState(token, secondTokens);
    }

    /**
     * The match is an exact, case-sensitive string comparison on the first matching entry. The
     * token object is changed in place, and the caller decides whether to store it.
     */
    public TokenState validateAndUpdateTokenState(String tokenString, List<PasswordResetToken> tokens) {
        // Check if we have a matching token string
        return tokens.stream().filter(token -> token.getToken().equals(tokenString))
            .findFirst()
            .map(token -> {
                // Only the first successful call returns OK. Later calls see USED and are not
                // changed further.
                if(token.state == TokenState.OK) {
                    // Consume the token
                    token.state = TokenState.USED;
                    // The request was OK
                    return TokenState.OK;
                } else {
                    // The token was not OK so we don't consume it, but return the current state, which will be
                    // USED or EXPIRED
                    return token.state;
                }
            }).orElse(TokenState.INVALID);
    }

    /**
     * Flush the codes from the database.  This will cause all previous codes to become invalid.
     */
    @Override
    public void reset(RBACPrincipal principal) throws AutomatedPasswordResetServiceException {
        // Both keys are overwritten with empty lists, so every earlier code validates as INVALID
        // afterwards.
        storeTokens(principal.getUuid(), new ArrayList<>(), PASSWORD_RESET_SETTINGS.INITIAL_TOKENS);
        storeTokens(principal.getUuid(), new ArrayList<>(), PASSWORD_RESET_SETTINGS.SECOND_TOKENS);
    }

    /**
     * Generate a random alphanumeric token which doesn't clash with any of the supplied tokens.
     */

    @SneakyThrows
    private String generateToken(List<PasswordResetToken> alreadyActiveTokens) throws AutomatedPasswordResetServiceException {

        // Try generating token up to 100 times
        for(int i = 0; i < TOKEN_GENERATION_RETRIES; i++){
            // With start and end both 0 and letters and numbers both true, the characters are
            // limited to letters and digits.
            String newToken = RandomStringUtils.random(TOKEN_LENGTH, 0, 0, true, true, null, SECURE_RANDOM);
            // Equality uses only the token string, so a bare token with default fields is enough
            // for the lookup. Clashes are checked against all stored tokens, including used and
            // expired ones.
            if(!alreadyActiveTokens.contains(new PasswordResetToken(newToken)))
                return newToken;
        }
        // After TOKEN_GENERATION_RETRIES clashes (100) no token is returned and the call fails.
        log.warn("AutomatedPasswordResetService:: failed to generate password after {} tries", TOKEN_GENERATION_RETRIES);
        throw new AutomatedPasswordResetServiceException("Failed to generate Password");
    }

    /**
     * Updates states of tokens based on time elapsed.
     * @param tokens the tokens to check
     * @return a copy of the token list with updated states
     */
    private List<PasswordResetToken> updateTokenExpiryStates(RBACPrincipal principal, List<PasswordResetToken> tokens) throws AutomatedPasswordResetServiceException {
        // Store the current system time
        final long currentTime = System.currentTimeMillis();
        // This is a new list holding the same token objects, so the state changes below also show
        // through the caller's list.
        final List<PasswordResetToken> updatedTokens = new ArrayList<>(tokens);
        // Iterate over each token.

        for(PasswordResetToken token: tokens){
            // If token is still valid has not been used
            if(token.state == TokenState.OK) {
                // Get the time difference between the current time and the token's time stamp
                final long timeDiff = currentTime - token.timeStamp;
                // If the time elapsed is beyond the allowed for the token type, then update the token state to expired
                if (timeDiff >= expiryPeriodForTokenType(principal, token.getTokenType())) {
                    // Uses >= so a token counts as expired from the exact moment its period ends.
                    // Only OK tokens change, so USED is never overwritten.
                    token.state = TokenState.EXPIRED;
                }
            }
        }
        return updatedTokens;
    }

    /**
     * Get the token expiry period for the supplied token type
     * @param tokenType - the type of token to check for
     * @return the expiry period for the token type in milliseconds
     */
    @SneakyThrows
    private long expiryPeriodForTokenType(RBACPrincipal principal, TokenType tokenType) throws AutomatedPasswordResetServiceException {
        try {
            switch (tokenType) {
                case INITIAL_NEW_USER:
                    // Policy minutes converted to milliseconds, e.g. 30 becomes 1,800,000.
                    return TimeUnit.MINUTES.toMillis(policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, principal, "first_token_validity_period", Long.class));
                case INITIAL_PASSWORD_RESET:
                    return TimeUnit.MINUTES.toMillis(policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, principal, "first_token_validity_period_password_reset", Long.class));
                case SECONDARY:
                    return TimeUnit.MINUTES.toMillis(policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, principal, "second_token_validity_period", Long.class));
                // Every known type returns a value or throws, so no type falls through with a zero
                // period.
                default: throw new AutomatedPasswordResetServiceException("unknown token type");
            }
        } catch (PolicyManagerException e) {
            log.warn("AutomatedPasswordResetService:: Failed to retrieve automated email account policy data");
            throw new AutomatedPasswordResetServiceException("Failed to retrieve automated email account policy data");
        }
    }

    /**
     * Store the supplied tokens using the specified settings key
     * @param userID - the user to store the tokens for
     * @param tokens - the supplied tokens to store
     * @param settingsKey - which password reset codes to store
     */
    @SneakyThrows
    private void storeTokens(UUID userID, List<PasswordResetToken> tokens, PASSWORD_RESET_SETTINGS settingsKey) throws AutomatedPasswordResetServiceException {
        try {
            // The whole list is written as one JSON value under the enum name, replacing the
            // previous value for that key.
            long updatedCounter = userSettingsDAO.addSetting(userID, settingsKey.name(), mapper.writeValueAsString(tokens), true);
            // Any count other than exactly one updated row is treated as a failed write.
            if (updatedCounter != 1L) {
                log.warn("AutomatedPasswordResetService:: failed to store the {} codes in the database", settingsKey);
                throw new AutomatedPasswordResetServiceException("database failure");
            }
        } catch (JsonProcessingException e) {
            throw new AutomatedPasswordResetServiceException("Failed to store initial tokens " + e.getMessage());
        }
    }

    /**
     * Retrieve the tokens for the supplied user
     * @param userID the user to lookup
     * @param settingsKey which setting to lookup
     * @return the retrieved tokens as a list
     */
    @SneakyThrows
    private List<PasswordResetToken> retrieveTokens(UUID userID, PASSWORD_RESET_SETTINGS settingsKey) throws AutomatedPasswordResetServiceException {
        // Read without the cache so a token consumed by a previous request is seen at once.
        final String tokensSetting = userSettingsDAO.getSettingNoCache(userID, settingsKey.name());

        if(tokensSetting != null){
            try {
                return mapper.readValue(tokensSetting, new TypeReference<List<PasswordResetToken>>() {});
            } catch (IOException e) {
                log.warn("AutomatedPasswordResetService:: Failed to read the {} tokens", settingsKey);
                throw new AutomatedPasswordResetServiceException("Failed to read the initial tokens");
            }
        }

        // No stored setting means no tokens. A mutable list is returned because callers add to it.
        return new ArrayList<>();
    }

    /**
     * Sorts newest first by timestamp and keeps at most maxElements. For example, 6 tokens with a
     * cap of 5 lose the oldest. The result is always newest first.
     */
    private List<PasswordResetToken> removeOldestIfRequired(List<PasswordResetToken> tokens, int maxElements) {
        return tokens.stream()
                .sorted(Comparator.reverseOrder())
                .limit(maxElements)
                .collect(Collectors.toList());
    }

    /**
     * Settings keys which define how the user settings should be interpreted
     */
    enum PASSWORD_RESET_SETTINGS {
        /**
         * These names are used directly as the user setting keys, so renaming a constant orphans
         * the stored data.
         */
        INITIAL_TOKENS,
        SECOND_TOKENS
    }

    /**
     * JSON wrapper for a password reset token.  This can be deserialized from JSON or serialized to JSON so that the
     * token can be stored as a user setting
     */
    public static class PasswordResetToken implements Comparable<PasswordResetToken>{
        /**
         * Jackson fills these through the no-argument constructor and the setters, and writes them
         * through the getters.
         */
        private String token;
        TokenState state;
        long timeStamp;
        private TokenType tokenType;

        /**
         * Needed for JSON deserialization.
         */
        public PasswordResetToken(){}

        /**
         * Used for equality lookups by token string. The type defaults to INITIAL_PASSWORD_RESET
         * and the timestamp to now.
         */
        public PasswordResetToken(String token){
            this.token = token;
            this.state = TokenState.OK;
            this.timeStamp = System.currentTimeMillis();
            this.tokenType = TokenType.INITIAL_PASSWORD_RESET;
        }

        public PasswordResetToken(String token, TokenType tokenType){
            this.token = token;
            this.state = TokenState.OK;
            this.timeStamp = System.currentTimeMillis();
            this.tokenType = tokenType;
        }

        public PasswordResetToken(String token, TokenState state, long timeStamp, TokenType tokenType){
            this.token = token;
            this.state = state;
            this.timeStamp = timeStamp;
            this.tokenType = tokenType;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public TokenState getState() {
            return state;
        }

        public void setState(TokenState state) {
            this.state = state;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public TokenType getTokenType() {
            return tokenType;
        }

        public void setTokenType(TokenType tokenType) {
            this.tokenType = tokenType;
        }

        /**
         * Identity is the token string alone. State, time and type are ignored, so equal tokens
         * may differ in state.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PasswordResetToken that = (PasswordResetToken) o;
            return Objects.equals(token, that.token);
        }

        @Override
        public int hashCode() {
            return Objects.hash(token);
        }

        /**
         * Ordering uses only the timestamp, unlike equals. Two distinct tokens with the same
         * millisecond compare as equal.
         */
        @Override
        public int compareTo(@NotNull PasswordResetToken o) {
            return Long.compare(timeStamp, o.timeStamp);
        }
    }
}
