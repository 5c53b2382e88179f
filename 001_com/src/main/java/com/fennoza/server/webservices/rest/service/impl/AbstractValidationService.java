package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.data.model.dao.ServerSettingDAO;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * AbstractValidationService.java
 * The abstract validation service.
 */
public class AbstractValidationService {

    public static final int DEFAULT_MAX_NAME_LENGTH = 30;
    public static final int DEFAULT_MIN_NAME_LENGTH = 2;
    public static final int MAX_COMMENT_LENGTH = 255;
    /**
     * A zero minimum means comments are only capped at 255 characters, so empty comments pass.
     */
    public static final int MIN_COMMENT_LENGTH = 0;

    ServerSettingDAO serverSettingDAO;

    public AbstractValidationService(ServerSettingDAO serverSettingDAO) {
        this.serverSettingDAO = serverSettingDAO;
    }

    protected Stream<String> validateComment( String comment ) {
        return this.checkStringLength("comment", comment, MIN_COMMENT_LENGTH, MAX_COMMENT_LENGTH );
    }

    /**
     * Checks that the name is present, starts with letters, uses only permitted
     * characters and has a permitted length.
     */
    protected Stream<String> validateName( String name, int minLength, int maxLength ) {
        // The blank check runs first, so null never reaches matches() and whitespace-only names
        // give name_missing. The pattern must cover the whole name: "Cam 2-b" passes, "2cam"
        // fails.
        if (StringUtils.isBlank(name))
            return Stream.of("name_missing");
        else if (!name.matches("[a-zA-Z]+[_a-zA-Z0-9 \\-]*"))
            return Stream.of("invalid_chars_in_name");
        // At most one error is returned, because a character error skips the length check.
        return this.checkStringLength("name", name, minLength, maxLength);
    }

    /**
     *
     * @param fieldName prefix of the returned error messages
     * @param value value to check length of
     * @param minLength minimum permitted length of value
     * @param maxLength maximum permitted length of value
     * @return stream of error messages
     */
    protected Stream<String> checkStringLength( String fieldName, String value, int minLength, int maxLength ) {
        // A null value yields no error here, so null comments pass validateComment.
        if ( value != null && value.length() > maxLength ) {
            // For example, fieldName "name" gives "name_too_long".
            return Stream.of(String.format("%s_too_long", fieldName));
        } else if ( value != null && value.length() < minLength ) {
            return Stream.of(String.format("%s_too_short", fieldName));
        }
        return Stream.empty();
    }


    /**
     * The annotation is allowed because the method is static and only reads the array.
     */
    @SafeVarargs
    protected static List<String> concat(Stream<String>... streams) {
        // Errors keep the order of the arguments, and each stream is consumed here and cannot be
        // reused.
        return Stream.of(streams)
                .flatMap( Function.identity() )
                .collect( Collectors.toList() );
    }
}
