/*
 * Parses the app configuration JSON into a required proxy server, a set of data-free network
 * operator codes (HNIs), an error text and a CCL section. The CCL section holds exit and block
 * texts plus per-domain rules. Domain globs are compiled into case-insensitive regexes and kept in
 * a sorted set, and getCCLDomainActions returns the actions of the first rule in that order that
 * matches the whole host. Each text getter returns the configured text, or the caller's fallback
 * when that text is empty.
 */
package nu.bi.binuproxy.session;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

	/**
	 * Built from a JSON array [domain glob, navigation action, resource action]. Fewer than three
	 * entries, or no array, throws IllegalArgumentException.
	 */
	public static class DomainRule implements Comparable {
		/**
		 * Only "." is escaped and "*" becomes ".*", so "*.a.com" compiles to ".*\.a\.com". Other
		 * regex characters in the domain keep their regex meaning.
		 */
		public Pattern pattern;
		public Map<DomainActionType, DomainAction> actions = new HashMap<>();

		public DomainRule(JSONArray  rule) throws IllegalArgumentException  {
			int l = rule == null ? 0 : rule.length();
			if(l<3) {
				throw new IllegalArgumentException("expect 3 got " + l);
			}
			String domain = rule.optString(0, "*");
			try {
				pattern = Pattern.compile( domain
						.replace(".", "\\.").replace("*", ".*"), Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException psx) {
				throw  new IllegalArgumentException("invalid domain pattern: " + domain);
			}
			actions.put(DomainActionType.NAVIGATION,  toDomainAction(rule.optString(1, "y")));
			actions.put(DomainActionType.RESOURCE,  toDomainAction(rule.optString(2, "y")));
		}
		
		/**
		 * "n" maps to BLOCKED and "e" to EXIT, ignoring case; any other value, including the
		 * default "y", maps to ALLOW.
		 */
		public final DomainAction toDomainAction(String active) {
			return active.equalsIgnoreCase("n") ?  DomainAction.BLOCKED :  active.equalsIgnoreCase("e")  ?  DomainAction.EXIT : DomainAction.ALLOW;
		}
		
		@Override
		public int compareTo(Object  other) {
			return pattern.toString().compareTo(((DomainRule)other).pattern.toString());
		}
	}

	public static class CclConfig {
		/**
		 * Descending order decides which rule wins. A domain starting with a letter or digit sorts
		 * before any pattern starting with ".*", and the bare "*" (".*") sorts after every longer
		 * pattern that starts with ".*".
		 */
		public SortedSet<DomainRule> domainRules = new TreeSet<>(Collections.reverseOrder());
		public String exitText="";
		public String blockText="";

		public CclConfig(JSONObject  jCcl) {
			if(jCcl != null ) {
				exitText = jCcl.optString( "exit", "");
				blockText = jCcl.optString( "block", "");
				// An entry that is not an array, has fewer than three items or gives an invalid
				// pattern is logged and skipped; the remaining entries still load.
				JSONArray domains = jCcl.optJSONArray("domains");
				if(domains != null) {
					for (int i = 0; i < domains.length(); i++) {
						try {
							DomainRule rule = new DomainRule(domains.optJSONArray( i));
							domainRules.add(rule);
						} catch (IllegalArgumentException iax) {
							System.out.println("invalid domains entry " + i);
							iax.printStackTrace();
						}
					}
				}
			}
			// When no rule was loaded, including a missing ccl object, a catch-all rule applies:
			// navigation to any host gives EXIT and resources stay ALLOW.
			if(domainRules.size() < 1)
			{
				try {
					JSONArray rule = new JSONArray("[\"*\",\"e\",\"y\"]");
					domainRules.add(new DomainRule(rule));
				} catch (JSONException | IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public final String mProxyServer;
	/**
	 * Blank entries are skipped, and the set collapses duplicate codes.
	 */
	public Set<String> freeHnis = new HashSet<>();
	public final CclConfig cclConfig;
	public final String errorText;

	/**
	 * Any JSON error, including a missing "server", becomes a RuntimeException, so no AppConfig
	 * object exists without a server value.
	 */
	public AppConfig( String appConfig)   {
		String.format("AppConfig: [%s]\n", appConfig);
		JSONObject cfg;
		try {
			cfg = new JSONObject(appConfig);
			JSONArray jsonFreeHnis = cfg.optJSONArray("datafreeHni");
			if(jsonFreeHnis != null )  {
				for (int i = 0; i < jsonFreeHnis.length(); i++) {
					String hni = jsonFreeHnis.optString(i, "");
					if (!hni.isEmpty()) {
						freeHnis.add(hni);
					}
				}
			}
			mProxyServer = cfg.getString("server");
			errorText = cfg.optString("error", "");
			cclConfig = new CclConfig(cfg.optJSONObject("ccl"));
		} catch (JSONException e) {
			Log.e("AppConfig", "AppConfig: invalid JSON" );
			throw new RuntimeException("invalid or empty appConfig");
		}
	}
	
	/**
	 * Returns the live set, not a copy.
	 */
	public Set<String> getFreeHnis() {
		return  freeHnis;
	}
	
	public boolean isFreeHni(String hni) {
		return freeHnis.contains(hni);
	}

	public enum DomainActionType { NAVIGATION, RESOURCE }
	
	public enum DomainAction { ALLOW, BLOCKED,  EXIT }

	public String getCCLBlockedText(@NonNull String resources) {
		return cclConfig.blockText.isEmpty() ? resources : cclConfig.blockText;
	}

	/**
	 * Rules are tried in the set's descending order with matches(), so the pattern must cover the
	 * whole host. The map returned for a match is the rule's own instance; a new ALLOW/ALLOW map
	 * is built only when nothing matches.
	 */
	public Map<DomainActionType, DomainAction> getCCLDomainActions(String appHost) {
		for(DomainRule rule: cclConfig.domainRules) {
			if(rule.pattern.matcher(appHost).matches()) {
				return rule.actions;
			}
		}
		HashMap<DomainActionType, DomainAction> defaultAction = new HashMap<>();
		defaultAction.put(DomainActionType.NAVIGATION, DomainAction.ALLOW);
		defaultAction.put(DomainActionType.RESOURCE, DomainAction.ALLOW);
		return defaultAction;
	}

	public String getCCLExitText(@NonNull String resources) {
		return cclConfig.exitText.isEmpty() ? resources : cclConfig.exitText;
	}

	public String getErrorText(@NonNull String resources) {
		return errorText.isEmpty() ? resources : errorText;
	}
}
