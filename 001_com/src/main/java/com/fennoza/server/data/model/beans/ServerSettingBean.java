/*
 * Empty abstract base for setting beans, whose annotations tell Jackson to skip empty values and
 * ignore unknown keys.
 */
package com.fennoza.server.data.model.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ServerSettingBean
{
}
