/*
 * Parses the bundled asset deviceAdaptationDb.xml with SAX into a DeviceDatabase of bitrate
 * tables. loadDatabase opens the asset and passes it to parseDatabase, which runs
 * DatabaseXmlHandler over it. The handler creates the DeviceDatabase at document start, collects
 * score, bitrate, id and level texts as elements close, and commits each limits_per_score or
 * limit_per_ids group to the database when that group closes. Per-device entries are keyed by id
 * alone or by "id;level", the form BitrateRecommender looks up. A null result means the asset
 * could not be opened or the XML was rejected.
 */
package com.drataza.bitrate;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Medium bitrate adaptation SAX parser.
 */
public final class ReferenceDatabase {

	/**
	 * Holds the parsed tables: a score map from score to bitrate, three per-device maps (generic,
	 * software, hardware) keyed by device string, and default and fallback bitrates. As a
	 * non-static inner class, each instance belongs to a ReferenceDatabase instance.
	 */
	public final class DeviceDatabase {

		/** Dictionary in which bitrate adaptation info is stored. */
        private Map scoreMap = null;
        private Map bitrateMap = null;
        private Map swBitrateMap = null;
        private Map hwBitrateMap = null;
        /**
         * -1 means unset; BitrateRecommender ignores a default that is not positive and replaces
         * non-positive results with the fallback.
         */
        private int defaultBitrate = -1;
        private int fallbackBitrate = -1;

        /**
         * The maps are raw types, so keys and values are unchecked Objects and readers cast values
         * to Integer.
         */
        @SuppressWarnings("unchecked")
        public DeviceDatabase() {
            this.scoreMap = new HashMap();
            this.bitrateMap = new HashMap();
            this.swBitrateMap = new HashMap();
            this.hwBitrateMap = new HashMap();
        }

        /**
         * Retrieve score Map
         *
         * @return      scoreMap
         */
        public final Map getScoreMap() {
            return this.scoreMap;
        }

        /**
         * Retrieve Default Bitrate
         *
         * @return      defaultBitrate
         */
        public final int getDefaultBitrate() {
            return this.defaultBitrate;
        }

        /**
         * Set Default Bitrate
         *
         *@param      defaultBitrate   desired defaultBitrate
         */
        public final void setDefaultBitrate(final int defaultBitrate) {
            this.defaultBitrate = defaultBitrate;
        }

        /**
         * Put Score and equivalent bitrate in scoreMap
         *
         *@param      score   desired score
         * @param      bitrate   desired bitrate
         */
        @SuppressWarnings("unchecked")
		public final void putScoreBitrate(final int score, final int bitrate) {
            // Keys are the score integers read from limit elements; a repeated score replaces the
            // earlier bitrate. BitrateRecommender expects keys 0 to n-1 with no gaps.
            scoreMap.put(score, bitrate);
        }

        /**
         * Add a new association between device ID, Android OS, and bitrate.
         *
         * @param deviceId associated Id
         * @param androidVersion associated OS
         * @param bitrate same bitrate
         * @return <code>true</code> if insertion went successfully,
         * <code>false</code> if the key already exists
         */
        @SuppressWarnings("unchecked")
		public final boolean addBitrate(
        		final String deviceId,
                final String androidVersion,
                final int bitrate) {

            // With both parts present the key is deviceId;androidVersion, so "abc" and "21" give
            // "abc;21". A device id alone is used as the key. A version without an id is rejected
            // with false. The ";" separator and a numeric level are what lookupBitrate needs to
            // match its Build.VERSION.SDK_INT keys.
            boolean result = true;
            boolean bothIdProvided = (null != deviceId) & (null != androidVersion);
            String comboId = null;

            if (bothIdProvided) {
                comboId = ";";
            }
            String fullId;
            if (null != comboId) {
                fullId = new String(deviceId + comboId + androidVersion);
            } else if (null != deviceId) {
                fullId = new String(deviceId);
            } else {
                Log.e(
                        "ReferenceDatabaseReader",
                        "Error while parsing XML database: "
                                + "androidVersion alone without device Id");
                result = false;
                return result;
            }

            // The first value stored for a key is kept; a duplicate returns false and leaves the
            // map unchanged.
            if (bitrateMap.containsKey(fullId)) {
                result = false;
            } else {
                bitrateMap.put(fullId, (Integer) bitrate);
                result = true;
            }
            return result;
        }

        /**
         * Retrieve bitrate map extracted from XML file
         *
         * @return      bitrateMap   bitrate map extracted from XML file
         */
        public final Map getBitrateMap() {
            return bitrateMap;
        }

        /**
         * Stays -1 until a fallback_bitrate element sets it; BitrateRecommender returns this value
         * whenever its lookup chain yields nothing positive.
         */
        public final int getFallbackBitrate() {
            return fallbackBitrate;
        }

        /**
         * Set Fallback Bitrate
         *
         *@param      defaultBitrate   desired fallback bitrate
         */
        public final void setFallbackBitrate(final int defaultBitrate) {
            this.fallbackBitrate = defaultBitrate;
        }



        /**
         * Add a new association between device ID, Android OS, and bitrate.
         *
         * @param deviceId associated Id
         * @param androidVersion associated OS
         * @param swBitrate same bitrate
         * @return <code>true</code> if insertion went successfully,
         * <code>false</code> if the key already exists
         */
        @SuppressWarnings("unchecked")
		public final boolean addSwBitrate(
        		final String deviceId,
                final String androidVersion,
                final int swBitrate) {

            // Same key rules and duplicate handling as addBitrate, applied to the software-codec
            // map.
            boolean result = true;
            boolean bothIdProvided = (null != deviceId) & (null != androidVersion);
            String comboId = null;

            if (bothIdProvided) {
                comboId = ";";
            }
            String fullId;
            if (null != comboId) {
                fullId = new String(deviceId + comboId + androidVersion);
            } else if (null != deviceId) {
                fullId = new String(deviceId);
            } else {
                Log.e(
                        "ReferenceDatabaseReader",
                        "Error while parsing XML database: "
                                + "androidVersion alone without device Id");
                result = false;
                return result;
            }

            if (swBitrateMap.containsKey(fullId)) {
                result = false;
            } else {
                swBitrateMap.put(fullId, (Integer) swBitrate);
                result = true;
            }
            return result;
        }

        /**
         * Retrieve software bitrate map extracted from XML file
         *
         * @return      swBitrateMap   software bitrate map extracted from XML file
         */
        public final Map getSwBitrateMap() {
            return swBitrateMap;
        }



        /**
         * Add a new association between device ID, Android OS, and bitrate.
         *
         * @param deviceId associated Id
         * @param androidVersion associated OS
         * @param hwBitrate same bitrate
         * @return <code>true</code> if insertion went successfully,
         * <code>false</code> if the key already exists
         */
        @SuppressWarnings("unchecked")
		public final boolean addHwBitrate(
        		final String deviceId,
                final String androidVersion,
                final int hwBitrate) {

            // Same key rules and duplicate handling as addBitrate, applied to the hardware-codec
            // map.
            boolean result = true;
            boolean bothIdProvided = (null != deviceId) & (null != androidVersion);
            String comboId = null;

            if (bothIdProvided) {
                comboId = ";";
            }
            String fullId;
            if (null != comboId) {
                fullId = new String(deviceId + comboId + androidVersion);
            } else if (null != deviceId) {
                fullId = new String(deviceId);
            } else {
                Log.e(
                        "ReferenceDatabaseReader",
                        "Error while parsing XML database: "
                                + "androidVersion alone without device Id");
                result = false;
                return result;
            }

            if (hwBitrateMap.containsKey(fullId)) {
                result = false;
            } else {
                hwBitrateMap.put(fullId, (Integer) hwBitrate);
                result = true;
            }
            return result;
        }

        /**
         * Retrieve hardware bitrate map extracted from XML file
         *
         * @return      hwBitrateMap   hardware bitrate map extracted from XML file
         */
        public final Map getHwBitrateMap() {
            return hwBitrateMap;
        }
	}

    /**
     * Extract device adaptation info
     *
     * @param file XML database file
     */
    private DeviceDatabase parseDatabase(final InputSource file) {

        // Any parser configuration, SAX or I/O error is logged and turned into a null result, just
        // as getDatabase returns null when the handler flagged a parse error.
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler matches element local names, which a parser reports only when it
            // processes namespaces.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            DatabaseXmlHandler xmlReader = new DatabaseXmlHandler();
            xr.setContentHandler(xmlReader);

            // Parsing runs synchronously: when it returns, startDocument has created the database
            // and every endElement has filled it.
            xr.parse(file);

            return xmlReader.getDatabase();

         } catch (ParserConfigurationException e) {
            Log.e("SAX XML", "sax parse error", e);
         } catch (SAXException e) {
            Log.e("SAX XML", "sax error", e);
         } catch (IOException e) {
            Log.e("SAX XML", "sax parse io error", e);
         }
         return null;
    }


    public final DeviceDatabase loadDatabase(final Context context) {
        // If the asset cannot be opened, the IOException is logged and null is returned without
        // any parsing.
        final String DATABASE_RESOURCE_FILENAME = "deviceAdaptationDb.xml";

        DeviceDatabase database = null;
        InputSource databaseInputSource = null;

        try {
            InputStream databaseStream = context.getAssets().open(DATABASE_RESOURCE_FILENAME);

            databaseInputSource = new InputSource(databaseStream);
            database = parseDatabase(databaseInputSource);

         } catch (IOException e) {
            Log.e("ReferenceDatabaseReader", "Impossible to find database file is assets !!");
         }

        return database;

    }



    /**
     * SAX specific DefaultHandler able to parse and process tag-specific
     * elements.
     */
    private final class DatabaseXmlHandler extends DefaultHandler {

        /**
         * Device database
         */
        DeviceDatabase database;

        /**
         * Temporary result storage as a character sequence.
         */
        private StringBuffer textBuffer;

        /**
         * Bitrate and score values parsed for the current element group.
         */
        int bitrate = 0;
        /**
         * Values of the current group. startElement sets them to -1 so that a value missing from
         * the XML is skipped by the >= 0 checks in endElement.
         */
        int swBitrate = 0;
        int hwBitrate = 0;
        int score = 0;
        /**
         * True between the start and end of a limits_per_score or limit_per_ids element; a
         * hw_bitrate closed while it is false becomes the database default.
         */
        boolean inLimitsPerScore = false;

        /**
         * Parallel lists: each closed limit appends one score and one bitrate at the same index,
         * and they are committed as pairs when limits_per_score closes.
         */
        private List bitrates = new ArrayList();
        private List scores = new ArrayList();
        /**
         * Collected id and level texts; when limit_per_ids closes, every id is combined with every
         * level.
         */
        private List deviceIds = new ArrayList();
        private List androidVersions = new ArrayList();

        private DatabaseXmlHandler() {
        }

        /**
         * Set by any malformed number or by score and bitrate lists of different lengths. Parsing
         * continues, but getDatabase then returns null, so one bad value discards the whole
         * database.
         */
        private boolean parseError = false;


        /**
         * Returns the parsed database.
         *
         * @return the database, or <code>null</code> if a parsing error occurred
         */
        public final DeviceDatabase getDatabase() {

            // A partial database is never handed out once parseError is set.
            if (false == this.parseError) {
                return database;
            } else {
                return null;
            }
        }


        /********************************************************************
         * Tag handler methods inherited from DefaultHandler
         */

        /**
         * Character sequence save.
         *
         * @param ch the characters from the XML document
         * @param start the start position in the array
         * @param length the number of characters to read from the array
         */

        public final void characters(
                final char[] ch, final int start, final int length) {

            // SAX may deliver one text node over several calls, so text is appended. The buffer is
            // created in startDocument and reset at each element end, and trim in endElement drops
            // the whitespace between elements.
            String str = new String(ch, start, length);
            textBuffer.append(str);
        }



        /**
         * End of document processing callback handler.
         */
        public final void endDocument() throws SAXException {
        }



        /**
         * End of element processing callback handler: stores the value of
         * the element just closed.
         *
         * @param namespaceURI namespace
         * @param localName the lower case name of the element
         * @param qName the qualified name of the element
         */

        public final void endElement(
                final String namespaceURI,
                final String localName,
                final String qName) throws SAXException {

            // A limit contributes a pair only when both its score and its bitrate were present,
            // since both start at -1.
            if (localName.equals("limit")) {
                if (this.bitrate >= 0
                        && this.score >= 0) {
                    this.scores.add(this.score);
                    this.bitrates.add(this.bitrate);
                }
            } else if (localName.equals("limits_per_score")) {
                // The pairs are committed only when both lists have the same size; otherwise the
                // whole parse is flagged as failed.
                int size = this.bitrates.size();
                int sizeScore = this.scores.size();
                inLimitsPerScore = false;
                if (size == sizeScore) {
                    for(int i=0; i < size; i++) {
                        database.putScoreBitrate(
                                (Integer) scores.get(i),
                                (Integer)this.bitrates.get(i));
                    }
                } else {
                    Log.e(
                            "ReferenceDatabaseReader",
                            "Error while parsing XML database: "
                                + "LIMITS_PER_SCORE_TAG");
                    this.parseError = true;
                }
            } else if (localName.equals("limit_per_ids")) {
                // Every id is crossed with every level, so ids A and B with levels 19 and 21 give
                // keys A;19, A;21, B;19 and B;21 in each map whose value is set. The values used
                // are the bitrate, sw_bitrate and hw_bitrate closed inside this group.
                inLimitsPerScore = false;
                String idKey = null;
                for(int i = 0; i < deviceIds.size(); i++) {
                    idKey = (String)deviceIds.get(i);
                    String version = null;
                    if (this.androidVersions.size() > 0) {
                        for(int j = 0;
                                j < this.androidVersions.size();
                                j++) {
                            version = (String)androidVersions.get(j);
                            if (this.bitrate >= 0) {
                                boolean added = this.database.addBitrate(
                                        idKey,
                                        version,
                                        this.bitrate);
                                // A duplicate key keeps its first value; the clash is only logged
                                // and does not flag a parse error.
                                if (false == added) {
                                    Log.e(
                                            "ReferenceDatabaseReader",
                                            "Error in XML database: deviceId:"
                                                + idKey
                                                + " and androidVersion:"
                                                + version
                                                + "already added");
                                }
                            }
                            if (this.swBitrate >= 0) {
                                boolean added = this.database.addSwBitrate(
                                        idKey,
                                        version,
                                        this.swBitrate);
                                if (false == added) {
                                    Log.e(
                                            "ReferenceDatabaseReader",
                                            "Error in XML database: deviceId:"
                                                + idKey
                                                + " and androidVersion:"
                                                + version
                                                + "already added");
                                }
                            }
                            if (this.hwBitrate >= 0) {
                                boolean added = this.database.addHwBitrate(
                                        idKey,
                                        version,
                                        this.hwBitrate);
                                if (false == added) {
                                    Log.e(
                                            "ReferenceDatabaseReader",
                                            "Error in XML database: deviceId:"
                                                + idKey
                                                + " and androidVersion:"
                                                + version
                                                + "already added");
                                }
                            }
                        }
                    } else {
                        // With no level given, each id alone becomes the key, which lookupBitrate
                        // matches against Build.DEVICE or Build.MODEL.
                        if (this.bitrate >= 0) {
                            boolean added = this.database.addBitrate(
                                    idKey,
                                    null,
                                    this.bitrate);
                            if (false == added) {
                                Log.e(
                                        "ReferenceDatabaseReader",
                                        "Error in XML database: deviceId:"
                                            + idKey
                                            + " and androidVersion:"
                                            + version
                                            + "already added");
                            }
                        }
                        if (this.swBitrate >= 0) {
                            boolean added = this.database.addSwBitrate(idKey,
                                    null, this.swBitrate);
                            if (false == added) {
                                Log.e(
                                        "ReferenceDatabaseReader",
                                        "Error in XML database: deviceId:"
                                            + idKey
                                            + "already added");
                            }
                        }
                        if (this.hwBitrate >= 0) {
                            boolean added = this.database.addHwBitrate(
                                    idKey,
                                    null,
                                    this.hwBitrate);
                            if (false == added) {
                                Log.e(
                                        "ReferenceDatabaseReader",
                                        "Error in XML database: deviceId:"
                                            + idKey
                                            + "already added");
                            }
                        }
                    }
                }
            } else if (localName.equals("score")) {
                // Whitespace around the number is trimmed; text that still is not an integer flags
                // the whole parse as failed.
                String temp = this.textBuffer.toString().trim();
                try {
                    this.score = Integer.parseInt(temp);
                } catch (NumberFormatException e) {
                    Log.e(
                            "ReferenceDatabaseReader",
                            "Error while parsing XML database: score");
                    this.parseError = true;
                }
            } else if (localName.equals("fallback_bitrate")) {

                // fallback_bitrate is stored wherever it appears in the document.
                String temp = this.textBuffer.toString().trim();
                try {
                    database.setFallbackBitrate(Integer.parseInt(temp));
                } catch (NumberFormatException e) {
                    Log.e(
                            "ReferenceDatabaseReader",
                            "Error while parsing XML database: fallback bitrate");
                    this.parseError = true;
                }

            } else if (localName.equals("bitrate")) {

                String temp = this.textBuffer.toString().trim();
                try {
                    this.bitrate = Integer.parseInt(temp);
                } catch (NumberFormatException e) {
                    Log.e(
                            "ReferenceDatabaseReader",
                            "Error while parsing XML database: bitrate");
                    this.parseError = true;
                }
             } else if (localName.equals("sw_bitrate")) {

                String temp = this.textBuffer.toString().trim();
                try {
                    this.swBitrate = Integer.parseInt(temp);
                } catch (NumberFormatException e) {
                    Log.e(
                            "ReferenceDatabaseReader",
                            "Error while parsing XML database: bitrate");
                    this.parseError = true;
                }
            } else if (localName.equals("hw_bitrate")) {

                String temp = this.textBuffer.toString().trim();
                try {
                    this.hwBitrate = Integer.parseInt(temp);
                    // hw_bitrate has two roles: inside a group it is the group's hardware value,
                    // and outside any group it also sets the database default bitrate.
                    if (false == this.inLimitsPerScore) {
                        database.setDefaultBitrate(
                                Integer.parseInt(temp));
                    }
                } catch (NumberFormatException e) {
                    Log.e(
                            "ReferenceDatabaseReader",
                            "Error while parsing XML database: bitrate");
                    this.parseError = true;
                }
            } else if (localName.equals("id")) {
                // Ids and levels are kept as trimmed strings; a level must be the numeric SDK
                // level text for lookupBitrate to find its "id;level" key.
                String temp = this.textBuffer.toString().trim();
                this.deviceIds.add(temp);
            } else if (localName.equals("level")) {
                String temp = this.textBuffer.toString().trim();
                this.androidVersions.add(temp);
            }

            // Clearing after every element end stops the text of one element from leaking into the
            // next value.
            this.textBuffer= new StringBuffer();
        }



        /**
         * Document start callback: resets the parse state and creates a new
         * database.
         */
        public final void startDocument() throws SAXException {
            // Resetting here gives the handler a fresh database and a cleared error flag; the
            // buffer must exist before the first characters callback.
            this.parseError = false;

            this.textBuffer = new StringBuffer();

            this.database = new DeviceDatabase();
        }



        /**
         * Element start callback: this method can perform various actions
         * depending on the element currently being processed.
         *
         * @param namespaceURI namespace
         * @param localName lower case local name of the element
         * @param qName qualified name of the element
         * @param attributes element tag attributes
         */

        public final void startElement(
                final String namespaceURI,
                final String localName,
                final String qName,
                final Attributes attributes) throws SAXException {

            // Each limit starts with all values at -1, so values left over from a previous limit
            // are not reused.
            if (localName.equals("limit")) {
                this.bitrate = -1;
                this.swBitrate = -1;
                this.hwBitrate = -1;
                this.score = -1;
            } else if (localName.equals("limits_per_score")
                    || localName.equals("limit_per_ids")) {
                // A new group clears every collected list and value and marks a group as open,
                // which stops its hw_bitrate from setting the default.
                this.bitrate = -1;
                this.swBitrate = -1;
                this.hwBitrate = -1;
                this.score = -1;
                this.bitrates.clear();
                this.scores.clear();
                this.deviceIds.clear();
                this.androidVersions.clear();
                inLimitsPerScore = true;
            } else if (localName.equals("android_versions")) {
                // These wrappers clear their list again, so if a group has more than one such
                // wrapper, only the entries of the last one remain.
                this.androidVersions.clear();
            } else if (localName.equals("apply_to_ids")) {
                this.deviceIds.clear();
            }
        }

    } // END INNER CLASS
} // END CLASS
