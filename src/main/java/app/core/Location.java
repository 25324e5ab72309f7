/*
 * Holds one place (city, street, house, named object, entrance and an optional map position
 * string) and renders it as text and XML. Parsing goes through parseLocation or fromXml, which
 * fill the fields from the element via XmlUtils and hand the city to City.fromXml; writeXml writes
 * the matching location element back. The text getters route through formatAddress, whose two
 * flags choose whether to prefix the city name and whether to wrap the result in the object name.
 * The city name appears only when this city differs from the shared
 * AppConfig.Formatter.currentCityId.
 */
package app.core;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.geo.GeoPoint;
import app.util.Logger;
import app.xml.XmlWriter;
import app.util.XmlUtils;

public class Location implements Serializable {

	public City city;
	/**
	 * Text fields start as empty strings so that length() and isEmpty checks, such as
	 * house.length() in hasAddressDetails, need no null guard.
	 */
	public String streetName = "";
	public String house = "";
	public String objectName = "";
	public String typeName = ""; 
	public String entrance = "";
	public boolean supportedCity;
	public int type;
	/**
	 * Raw position text, parsed only on demand by getPosition; unlike the other text fields it
	 * starts as null, and hasPosition treats null and empty alike.
	 */
	public String position;
	public boolean confirmed;

	/**
	 * Builds the text left to right: city name, street, then the house or the map label, then
	 * wraps it in the object name. Example with forCity and withName, city "B" not current, street
	 * "Main", house "5", object "Mall": "B, Main, 5" becomes "Mall (B, Main, 5)".
	 */
	private String formatAddress(boolean forCity, boolean withName) {
        String s = "";

		if (forCity && this.city != null && !TextUtils.equals(city.cityId, AppConfig.Formatter.currentCityId)) {
            s = this.city.cityName;
        }
        
        if (!TextUtils.isEmpty(s)) s += ", ";
        
        if (!TextUtils.isEmpty(streetName)) {
            s += streetName;
        }
        

        if (!TextUtils.isEmpty(house)) {
        	if (!TextUtils.isEmpty(streetName)) s += ", ";
            s += this.house;
        } else if (hasPosition() && TextUtils.isEmpty(objectName)) {
        	if (!TextUtils.isEmpty(streetName)) s += ", ";
        	s += "Выбранное на карте место";
        }
            
        if (withName && !TextUtils.isEmpty(objectName)) {
        	// With no address text the object name stands alone rather than producing "Mall ()".
        	if (TextUtils.isEmpty(s)) {
        		s = objectName;
        	} else {
        		s = objectName + " (" + s + ")";
        	}
        }
 
        return s;
    }
	
	/**
	 * Separates each full address with "; "; an empty list gives "".
	 */
	public static String joinLocations(List<Location> list) {
    	String s = "";

		for (Location l : list) {
			if (!TextUtils.isEmpty(s)) s += "; ";
			s += l.getFullAddress();
		}
		
		return s;
	}

	/**
	 * A parse failure or any root tag other than location yields null instead of an exception.
	 */
	public static Location parseLocation(String xml) {
        try {
        	Element e = XmlUtils.parse(xml);

            if (!TextUtils.equals(e.getTagName(), "location")) {
                return null;
            }

            return Location.fromXml(e);
        } catch (Exception ex) {
            return null;
        }
    }

	/**
	 * Missing values take the given defaults: empty strings, type 0 and supportedCity true;
	 * confirmed is not read and stays false.
	 */
	public static Location fromXml(Element e) throws Exception {

		Location location = new Location();

		location.objectName = XmlUtils.optString(e, "objectName", "");
		location.type = XmlUtils.optInt(e, "type", 0);
		location.typeName = XmlUtils.optString(e, "typeName", "");
		location.streetName = XmlUtils.optString(e, "streetName", "");
		location.house = XmlUtils.optString(e, "house", "");
		location.position = XmlUtils.optString(e, "position", "");
		location.entrance = XmlUtils.optString(e, "entrance", "");
		location.supportedCity = XmlUtils.optBoolean(e, "supportedCity", true);
		
		//Can be inside city element or at the root :(
		NodeList nl = e.getElementsByTagName("city");
	    // getElementsByTagName searches all descendants, so the first nested city element is used
	    // if present, else the city fields are read from e itself.
	    Element ce = nl.getLength() > 0 ? (Element)nl.item(0) : e;

		location.city = City.fromXml(ce);


		return location;
	}
	
    /**
     * Resets the detail fields but keeps city, so a location with a city becomes city-only;
     * position becomes "" rather than null.
     */
    public void clear() {
    	streetName = "";
        house = "";
        objectName = "";
        entrance = "";
        position = "";
        supportedCity = false;
        type = 0;
        typeName = "";
        confirmed = false;
    }
   
    /**
     * The city is copied through City.copy, while strings are shared because they are immutable.
     */
    public Location copy() {
    	Location l = new Location();
    	l.city = city.copy();
    	l.streetName = streetName;
    	l.house = house;
    	l.objectName = objectName;
    	l.type = type;
    	l.typeName = typeName;
    	l.entrance = entrance;
    	l.position = position;
        l.supportedCity = supportedCity;
        l.confirmed = confirmed;
        return l;
    }
        
    public String getPlaceAddress() {
        return formatAddress(false, true);    	
    }
    
    public String getFullAddress() {
		return formatAddress(true, true);
    }
    
    public String getDisplayName() {
    	return hasObjectName() ? objectName : formatAddress(false, false);    	
    }

	/**
	 * The city is requested only when cityId differs from this location's city, and formatAddress
	 * still skips it if that city is the current one.
	 */
	public String getAddressForCity(String cityId) {
		return formatAddress(!TextUtils.equals(cityId, getCityId()), false);
    }
    
    @SuppressLint("DefaultLocale")
	public String getEntranceName() {
    	// A blank or whitespace-only entrance yields no text.
    	if (TextUtils.isEmpty(entrance.trim())) return "";
    	
        // Known short codes map case-insensitively to fixed phrases; any other value, e.g. "3",
        // becomes "3 подъезд".
        switch (entrance.toLowerCase()) {
            case "гл":
                return "главный вход";
            case "сл":
                return "служебный вход";
            case "чд":
                return "свой дом";
                default:
                return entrance + " подъезд";
        }    	
    }
        
    /**
     * Parse failures are logged and replaced by a default GeoPoint instead of propagating.
     */
    public GeoPoint getPosition() {
    	try {
			return GeoPoint.parse(position);
		} catch (Exception e) {			
			Logger.logMessage(e.getMessage());
			return new GeoPoint();
		}
    }
    
    public boolean hasPosition() {
    	return !TextUtils.isEmpty(position);
    }
    
    public boolean isCityOnly() {
    	return city != null &&
    			TextUtils.isEmpty(objectName) &&
    			TextUtils.isEmpty(streetName) &&
    			TextUtils.isEmpty(house) &&
    			!hasPosition();
    }

	/**
	 * A house of "0" is not counted as a detail, and a street alone does not count either.
	 */
	public boolean hasAddressDetails() {
		return (house.length() > 0 && !TextUtils.equals(house, "0"))
				|| !TextUtils.isEmpty(objectName)
				|| hasPosition();
	}

	public boolean hasObjectName() {
		return !TextUtils.isEmpty(objectName);
	}

	/**
	 * Entrance and position are not compared, and a null city on this side gives false.
	 */
	public boolean sameAs(Location l) {
    	return city != null &&
    			city.isSameCity(l.city) &&
    			TextUtils.equals(streetName, l.streetName) &&
    			TextUtils.equals(house, l.house) &&
    			TextUtils.equals(objectName, l.objectName) &&
    			type == l.type &&
    			confirmed == l.confirmed;
    }
    
    /**
     * Since house is empty and there is no object name, this holds only when a position is set.
     */
    public boolean isStreetOnly() {
		return hasAddressDetails() && !hasObjectName() && TextUtils.isEmpty(house);
	}

    /**
     * Writes a standalone document; any failure is logged and yields "".
     */
    public String toXmlString() {
        try {
			XmlWriter req = new XmlWriter();
			writeXml(req);
			req.endDocument();
			return req.getXml();
		} catch (Exception e) {
			Logger.logException(e);
			return "";
		}
    }

	/**
	 * Without a city, cityId is written empty and timeZone is omitted; position is skipped only
	 * when null, so "" is still written; supportedCity and confirmed are not written.
	 */
	public void writeXml(XmlWriter req) throws IOException {
		req.startElement("location");
		req.addString("cityId", city == null ? "" : city.cityId);
		if (city != null && city.timeZoneOffset != null) {
			req.addString("timeZone", Long.toString(city.timeZoneOffset));
		}
		req.addString("streetName", streetName);
		req.addString("house", house);
		req.addString("entrance", entrance);
		req.addString("objectName", objectName);
		req.addInt("type", type);

		if (position != null) {
			req.addString("position", position);
		}

		req.endElement();
	}

	/**
	 * Takes the first that applies: object name, the city name for a city-only location, or street
	 * and house.
	 */
	public String getShortTitle() {
		if (hasObjectName()) return objectName;
		if (isCityOnly()) return city.cityName;
		return formatAddress(false, false);
    }

	/**
	 * Joins up to three lines with newlines: the street address when there is an object name, the
	 * city name when not current, and the entrance phrase.
	 */
	public String getDetailsText() {
		if (isCityOnly()) return "";

		String s = "";

		if (hasObjectName()) {
			s += formatAddress(false, false);
		}

		if (city != null && !TextUtils.equals(city.cityId, AppConfig.Formatter.currentCityId)) {
			if (!TextUtils.isEmpty(s)) s += "\n";
			s += city.cityName;
		}

		String eName = getEntranceName();

		if (!TextUtils.isEmpty(eName)) {
			if (!TextUtils.isEmpty(s)) s += "\n";
			s += eName;
		}

		return s;
    }
    
	public String getCityId() {
		return city == null ? null : city.cityId;
    }
	
}
