/*
 * Checks the fields of group, domain, encoder and user records sent to the REST service and
 * reports each problem as a short error code instead of throwing. Each public validate method runs
 * several per-field checks that each yield a stream of codes, and merges them through the
 * inherited concat into the returned list, where an empty list means no problem was found. For
 * group, encoder and user names the minimum length comes from the server setting DAO, while domain
 * names use the default minimum. A password is checked only when the caller passes
 * requirePassword.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.encoder.EncoderInfo;
import com.fennoza.server.webservices.rest.model.user.UserInfo;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PrincipalValidationServiceImpl extends AbstractValidationService implements PrincipalValidationService {
    
    /**
     * Creates a new instance with access to the server settings database
     * @param serverSettingDAO provides access to the server settings database
     */
    public PrincipalValidationServiceImpl(ServerSettingDAO serverSettingDAO) {
        super(serverSettingDAO);
    }
    
    @Override
    public List<String> validateGroup(RBACPrincipalInfo group) {
        // The minimum name length is read from the settings DAO on each call and is not cached in
        // this object.
        return concat(
                validateName(group.getName(), serverSettingDAO.getPrincipalNameMinimumLength(), DEFAULT_MAX_NAME_LENGTH),
                validateComment(group.getComment())
        );
    }
    
    @Override
    public List<String> validateDomain(RBACPrincipalInfo domain) {
        // Unlike the other principal kinds, domains use the fixed default minimum instead of the
        // configured one.
        return concat(
                validateDomainName(domain.getName(), DEFAULT_MIN_NAME_LENGTH, DEFAULT_MAX_NAME_LENGTH),
                validateComment(domain.getComment())
        );
    }

    @Override
    public List<String> validateAllowedFields(JSONObject jo, String... allowedFields) {
        final List<String> r = new LinkedList<>();
        
        /* Convert string array to set to enable contains() checks. */
        final Set<String> allowed = new HashSet<>();
        // Duplicate allowed names collapse into one set entry, which is harmless for contains().
        allowed.addAll(Arrays.asList(allowedFields));
        
        /* getNames() returns null for an object without fields. */
        final String[] names = JSONObject.getNames(jo);
        if(names == null) {
            return r;
        }
        // Each unknown key gives one code, so a key "foo" yields "unknown_field(foo)"; allowed
        // fields that are absent from jo are not reported.
        for(String name : names) {
            if(!allowed.contains(name)) {
                r.add(new StringBuilder()
                        .append("unknown_field(")
                        .append(name)
                        .append(")")
                        .toString()
                );
            }
        }
        return r;
    }

    @Override
    public List<String> validateEncoder(EncoderInfo encoderInfo, boolean requirePassword) {
        // With requirePassword false the password contributes an empty stream, so no password code
        // can appear.
        return concat(
                requirePassword ? validatePassword(encoderInfo.getPassword()) : Stream.empty(),
                validateEncoderName(encoderInfo.getName(), serverSettingDAO.getPrincipalNameMinimumLength(), DEFAULT_MAX_NAME_LENGTH),
                validateComment(encoderInfo.getComment())
        );
    }

    protected Stream<String> validateDomainName(String name, int minimumLen, int maximumLen) {
        // Null, empty or whitespace-only names stop here with only name_missing, so later checks
        // never see a blank name.
        if(StringUtils.isBlank(name)) {
            return Collections.singletonList("name_missing").stream();
        }
        // The whole name must match: the first character must be a letter or digit, then
        // underscores, letters, digits, spaces and hyphens may follow, so "Site 1" passes and
        // "_site" fails.
        if(!name.matches("[a-zA-Z0-9]+[_a-zA-Z0-9 \\-]*")) {
            return Collections.singletonList("invalid_chars_in_name").stream();
        }
        // Length is only checked once the characters are valid, so at most one name code is
        // returned.
        return checkStringLength("name", name, minimumLen, maximumLen);
    }
    
    protected Stream<String> validateEncoderName(String name, int minimumLen, int maximumLen) {
        if(StringUtils.isBlank(name)) {
            return Collections.singletonList("name_missing").stream();
        }
        // Encoder names allow letters, digits, underscore and hyphen but no spaces; unlike domain
        // names they may start with an underscore or hyphen.
        if(!name.matches("[A-Za-z0-9_-]*")) {
            return Collections.singletonList("invalid_chars_in_name").stream();
        }
        return checkStringLength("name", name, minimumLen, maximumLen);
    }
    
    protected Stream<String> validateUserName(String name, int minimumLen, int maximumLen) {
        if(StringUtils.isBlank(name)) {
            return Collections.singletonList("name_missing").stream();
        }
        // User names also allow '@' and '.', so "a.b@c" passes.
        if(!name.matches("[A-Za-z0-9@._-]*")) {
            return Collections.singletonList("invalid_chars_in_name").stream();
        }
        return checkStringLength("name", name, minimumLen, maximumLen);
    }
    
    @Override
    public List<String> validateUser(UserInfo info, boolean requirePassword) {
        return concat(
                requirePassword ? validatePassword(info.getPassword()) : Stream.empty(),
                validateUserName(info.getName(), serverSettingDAO.getPrincipalNameMinimumLength(), DEFAULT_MAX_NAME_LENGTH),
                validateComment(info.getComment())
        );
    }
    
    private Stream<String> validatePassword(final String pwd) {
        // isEmpty treats only null and "" as missing, so a whitespace-only password yields no
        // code.
        if(StringUtils.isEmpty(pwd)) {
            return Stream.of("missing_password");
        }
        return Stream.empty();
    }
    
    @Override
    public List<String> validateComment(RBACPrincipalInfo info) {
        // Collects the single comment check into a list for callers that validate only the
        // comment.
        return validateComment(info.getComment()).collect(Collectors.toList());
    }
    
    @Override
    protected Stream<String> validateComment(String comment) {
        List<String> r = Collections.emptyList();
        // A null comment is accepted, and a comment whose length equals MAX_COMMENT_LENGTH passes;
        // only longer comments fail.
        if(comment != null && comment.length() > MAX_COMMENT_LENGTH) {
            r = Collections.singletonList("comment_too_long");
        }
        return r.stream();
    }
    
}
