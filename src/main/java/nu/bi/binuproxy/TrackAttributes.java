/*
 * Collects the attributes of one tracking event through chained setters that each return this. The
 * constructor pre-fills four custom dimensions from the current ProxySettings extras and the
 * SessionManager HNI, so BinuProxy settings must exist before construction. addDimension appends
 * further dimensions after those four. toString renders the set fields and all dimensions as
 * bracketed text.
 */
package nu.bi.binuproxy;

import java.util.ArrayList;

import nu.bi.binuproxy.session.SessionManager;

public class TrackAttributes {
    public String url;
    public String name;
    public String title;
    public String category;
    public String value;
    public String action;
    public ArrayList<String> dimensions = new ArrayList<>();

    public TrackAttributes() {
        ProxySettings sett = BinuProxy.getSettings();
        // The positions are fixed at 0 referral, 1 buildId, 2 channel and 3 HNI; a missing extra
        // adds a null entry, so the positions do not shift.
        dimensions.add(0, sett.mExtras.get("referral"));
        dimensions.add(1, sett.mExtras.get("buildId"));
        dimensions.add(2, sett.mExtras.get("channel"));
        dimensions.add(3, SessionManager.getHNI());
    }

    public TrackAttributes addDimension(String dimension) {
        // The index equals the current size, so this always appends; the first added dimension
        // goes to index 4.
        int dimId = this.dimensions.size();
        this.dimensions.add(dimId, dimension);
        return this;
    }

    public TrackAttributes setAction(String action){
        this.action = action;
        return this;
    }

    public TrackAttributes setCategoty(String category){
        this.category = category;
        return this;
    }

    /**
     * Set the name attribute
     * @param name the name attribute
     * @return TrackAttributes object where name has been set, allowing chaining of setters
     */
    public TrackAttributes setName(String name){
        this.name = name;
        return this;
    }

    public TrackAttributes setTitle(String title){
        this.title = title;
        return this;
    }

    public TrackAttributes setUrl(String url){
        this.url = url;
        return this;
    }

    public TrackAttributes setValue(String value){
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        String sb = "attributes=[";
        // Only non-null fields are printed, but every dimension is printed, nulls as "null": url
        // "a" gives "attributes=[url=(a) dimensions=[r,b,c,h]]".
        if(url != null) sb += "url=(" + url + ") ";
        if(title != null) sb += "title=(" + title + ") ";
        if(category != null) sb += "category=(" + category + ") ";
        if(action != null) sb += "action=(" + action + ") ";
        if(name != null) sb += "name=(" + name + ") ";
        if(value != null) sb += "value=(" + value + ") ";
        sb += "dimensions=[";
        for (int i = 0; i < dimensions.size(); i++) {
            sb += (i>0 ? "," : "") + dimensions.get(i);
        }
        sb += "]]";
        return sb;
    }
}
