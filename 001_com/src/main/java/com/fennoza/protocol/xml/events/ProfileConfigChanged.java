package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.utils.configuration.SettingNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * This event is sent to indicate configuration elements have changed for the
 * profile on the  encoder. It will have a list of the settings to add, or delete.<p>
 * 
 * It is possible to conduct a reasonable complete configuration merge script
 * on this class. A good example merge method might be:<p>
 * 
 * <b>m_config_database.merge(ConfigChanged)</b><br>
 *  for each delete_node in delete_list<br>
 *     sub = m_config...getChild(delete_node)<br>
 *     sub.parent.delete(sub)<br>
 *  end<br>
 *  for each (addnode, list) in add_map<br>
 *     sub = m_config...getChild(addnode)<br>
 *     sub.append(list)<br>
 *  end<p>
 */
public class ProfileConfigChanged extends ConfigChanged
{
	@Override
	public String getCommandName() {
		return "profile_config_changed";
	}

	/**
	 * Builds this subclass so the copy keeps the profile_config_changed command name. Only the
	 * outer collections are copied, as in ConfigChanged.clone().
	 */
	@Override
	public ProfileConfigChanged clone() {
		ProfileConfigChanged pcc = new ProfileConfigChanged();
		pcc.m_event_attributes = new HashMap<String, String>(m_event_attributes);
		pcc.m_add_map = new LinkedHashMap<SettingNode, Object>(m_add_map);
		pcc.m_delete_list = new ArrayList<SettingNode>(m_delete_list);
		pcc.m_origin = m_origin;

		return pcc;
	}

	/**
	 * Sets the settings to add from the difference between the old and
	 * the new profile, keyed by the old profile's name.
	 * 
	 * @param new_prof The new profile
	 * @param old_prof The old profile
	 */
	public void setProfileConfigureChanges(ConnectionProfile new_prof, ConnectionProfile old_prof) {
		if (this != null) {
			// old_prof and its name must be non-null, since both are dereferenced. The changes are
			// keyed by the old name so the receiver can find the profile even when the new profile
			// renames it; the name entry carries the new name.
			ConnectionProfile diff = old_prof.difference(new_prof);
			diff.name = new String((new_prof != null && new_prof.name != null) ? new_prof.name : old_prof.name);
			
			setAddList(diff);
			Object sub = m_add_map.values().iterator().next();
			m_add_map.clear();
			m_add_map.put(new SettingNode(null, old_prof.name, "profile"), sub);
		}
	}

	/**
	 * Only the add map is replaced; the delete list, origin and event attributes stay as they
	 * were. -200 marks an unchanged number and null an unchanged string. Flags map 1 to "true" and
	 * any other set value to "false". vert_up_sample is written under the key
	 * "vertical_up_sample".
	 */
	private void setAddList(ConnectionProfile diff) {
		m_add_map.clear();

		LinkedHashMap<SettingNode, Object> map = new LinkedHashMap<SettingNode, Object>();

		if (diff.name != null) {
			map.put(new SettingNode("name"), diff.name);
		}
        if (diff.timeout != -200) {
        	map.put(new SettingNode("timeout"), diff.timeout);
        }
        if (diff.bw_modifier != -200) {
        	map.put(new SettingNode("bw_modifier"), diff.bw_modifier);
        }
        if (diff.max_latency != -200) {
        	map.put(new SettingNode("max_latency"), diff.max_latency);
        }
        if (diff.optimal_pkt_size != -200) {
        	map.put(new SettingNode("optimal_pkt_size"), diff.optimal_pkt_size);
        }
        if (diff.max_pkt_delay != -200) {
        	map.put(new SettingNode("max_pkt_delay"), diff.max_pkt_delay);
        }
        if (diff.prefer_tcp != -200) {
        	map.put(new SettingNode("prefer_tcp"), (diff.prefer_tcp == 1 ? "true" : "false"));
        }
        if (diff.keep_alive_interval != -200) {
        	map.put(new SettingNode("keep_alive_interval"), diff.keep_alive_interval);
        }
        if (diff.max_bandwidth != -200) {
        	map.put(new SettingNode("max_bandwidth"), diff.max_bandwidth);
        }
        if (diff.min_bandwidth != -200) {
        	map.put(new SettingNode("min_bandwidth"), diff.min_bandwidth);
        }
        if (diff.channel_bandwidth != -200) {
        	map.put(new SettingNode("channel_bandwidth"), diff.channel_bandwidth);
        }
        if (diff.bandwidth_ramp != -200) {
        	map.put(new SettingNode("bandwidth_ramp"), diff.bandwidth_ramp);
        }
        if (diff.bandwidth_saver != -200) {
        	map.put(new SettingNode("bandwidth_saver"), (diff.bandwidth_saver == 1 ? "true" : "false"));
        }
        if (diff.dual_stream_capable != -200) {
        	map.put(new SettingNode("dual_stream_capable"), (diff.dual_stream_capable == 1 ? "true" : "false"));
        }
        if (diff.dims != -200) {
        	map.put(new SettingNode("dims"), diff.dims);
        }
        if (diff.height != -200) {
        	map.put(new SettingNode("height"), diff.height);
        }
        if (diff.width != -200) {
        	map.put(new SettingNode("width"), diff.width);
        }
        if (diff.field != null) {
        	map.put(new SettingNode("field"), diff.field);
        }
        if (diff.frame_step != -200) {
        	map.put(new SettingNode("frame_step"), diff.frame_step);
        }
        if (diff.vert_up_sample != -200) {
        	map.put(new SettingNode("vertical_up_sample"), (diff.vert_up_sample == 1 ? "true" : "false"));
        }
        if (diff.use_audio != -200) {
        	map.put(new SettingNode("use_audio"), (diff.use_audio == 1 ? "true" : "false"));
        }
        if (diff.audio_codec != null) {
        	map.put(new SettingNode("audio_codec"), diff.audio_codec);
        }
        if (diff.audio_codec_mode != null) {
        	map.put(new SettingNode("audio_codec_mode"), diff.audio_codec_mode);
        }

        // All changes sit under one "profile" element keyed by the name. Example: if only timeout
        // differs and becomes 30 for profile "a", the map is {profile "a": {name "a", timeout
        // 30}}.
        m_add_map.put(new SettingNode(null, diff.name, "profile"), map);
    }
}
