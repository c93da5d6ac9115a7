package com.DraroRa.Authentication;

import com.DraroRa.Identity.Common.JsonParser;
import com.DraroRa.Identity.Common.Log;
import com.DraroRa.Identity.Common.ParseError;
import com.DraroRa.Identity.Common.WebResponseHeaders;
import com.DraroRa.Identity.Common.WebResponseParser;

import org.json.simple.JSONObject;

/**
 * The subclass of the common {@link WebResponseParser} that parses the Panda
 * authenticate account response.
 * <p>
 * This class feeds the chunked contents into a {@link JsonParser}, then when
 * {@link #internalEndParse()} is called, obtains the resulting {@link JSONObject} and uses
 * {@link PandaAuthenticateAccountResponseJsonParser} to parse the json into the
 * {@link PandaAuthenticateAccountResponse}.
 * </p>
 */
public class PandaAuthenticateAccountResponseParser extends WebResponseParser<PandaAuthenticateAccountResponse> {
    private static final String TAG = PandaAuthenticateAccountResponseParser.class.getName();

    private final JsonParser mParser = new JsonParser();
    /**
     * Stays null when parsing fails, so getParsedResponse returns null in that case.
     */
    private PandaAuthenticateAccountResponse mResponse = null;
    /**
     * A long, so large bodies do not overflow the running total.
     */
    private long mResponseLength = 0L;

    /**
     * Calls the super constructor with a human-readable and debuggable name.
     */
    public PandaAuthenticateAccountResponseParser() {
        // The class name is the parser name passed to the superclass.
        super(PandaAuthenticateAccountResponseParser.class.getName());
    }

    /**
     * Return the panda authentication account response we parsed.
     * Null if none.
     * @return the parsed response contents
     */
    @Override
    public PandaAuthenticateAccountResponse getParsedResponse() {
        return mResponse;
    }

    /**
     * Called to process the headers.
     * Right now we ignore them all and return {@code true}.
     * @param headers the web response headers
     * @return if successfully parsed the headers
     */
    @Override
    protected boolean internalBeginParse(WebResponseHeaders headers) {
        // We ignore all headers for now.
        return true;
    }

    /**
     * Feed the body chunk into the JSON parser.
     * @param data the byte buffer of data
     * @param length number of valid bytes in the buffer
     */
    @Override
    protected void internalParseBodyChunk(byte[] data, long length) {
        // A failed chunk sets the error but parsing goes on, and later chunks are still fed and
        // counted.
        if (!mParser.parseChunk(data, length)) {
            setParseError(ParseError.ParseErrorMalformedBody);
        }

        // Count how much data there is
        mResponseLength += length;
    }

    /**
     * Called when there is no more data for our response.
     * Here we finish the parsing and store the response.
     */
    @Override
    protected void internalEndParse() {
        // Must run after every chunk is fed; a null result covers an empty body as well as bad
        // JSON, and both set the same malformed-body error.
        JSONObject json = mParser.parseEndOfDocument();
        if (json == null) {
            // No JSON parsed, malformed
            setParseError(ParseError.ParseErrorMalformedBody);
        } else {
            // The JSON parser returns a new PandaAuthenticateAccountResponse.
            Log.debug(TAG + " Panda JSON Response: %s", json.toJSONString());
            // The length passed is the sum of all chunk lengths, counted even for chunks the JSON
            // parser rejected.
            mResponse = new PandaAuthenticateAccountResponseJsonParser().parse(json, mResponseLength);
        }
    }
}
