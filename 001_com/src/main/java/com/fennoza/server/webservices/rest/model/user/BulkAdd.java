/*
 * Request body for adding many users in one call: a list of user_info entries, each holding a
 * user's details plus requested roles, beside a single reset_required flag.
 */
package com.fennoza.server.webservices.rest.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * On output, a null or empty user list and a null reset flag are left out. Unknown input fields
 * are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class BulkAdd {

    @JsonProperty("user_info")
    private List<CreateUserWithRoles> userInfos;

    @JsonProperty("reset_required")
    private Boolean resetRequired;

    public List<CreateUserWithRoles> getUserInfos(){
        return userInfos;
    }

    public void setUserInfos(List<CreateUserWithRoles> userInfos){
        this.userInfos = userInfos;
    }

    public Boolean getResetRequired(){
        return this.resetRequired;
    }

    public void setResetRequired(Boolean resetRequired){
        this.resetRequired = resetRequired;
    }
}
