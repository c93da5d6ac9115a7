package com.DraroRa.Authentication;

import com.DraroRa.Identity.Common.JsonParser;
import com.DraroRa.Identity.Common.ParseError;
import com.DraroRa.Identity.Common.WebResponseParser;

import org.json.simple.JSONObject;

/**
 * A WebResponseParser to parse the result of the Amazon Device (Panda) device registration.
 */
public class RegisterDeviceResponseJsonParser extends WebResponseParser<RegisterDeviceResponse> {
    /**
     * The class TAG
     */
    @SuppressWarnings("unused")
    private static final String TAG = RegisterDeviceResponseJsonParser.class.getName();

    /**
     * The incremental Json parser
     */
    private final JsonParser mParser;
    /**
     * The response result
     */
    private RegisterDeviceResponse mResponse;
    /**
     * The length of the response, in bytes
     */
    private long mResponseLength;

    /**
     * Construct a WebResponseParser that can parse responses from the Amazon Device (Panda) device
     * registration.
     */
    public RegisterDeviceResponseJsonParser() {
        super(RegisterDeviceResponseJsonParser.class.getName());
        mParser = new JsonParser();
        mResponse = null;
        mResponseLength = 0L;
    }

    @Override
    public RegisterDeviceResponse getParsedResponse() {
        // Stays null until the end of the body parses into a JSON object.
        return mResponse;
    }

    @Override
    protected void internalParseBodyChunk(byte[] bodyChunk, long chunkLength) {
        if (!mParser.parseChunk(bodyChunk, chunkLength)) {
            setParseError(ParseError.ParseErrorMalformedBody);
        }
        // Counted even when the chunk is malformed, so the total always reflects every byte
        // received.
        mResponseLength += chunkLength;
    }

    @Override
    protected void internalEndParse() {
        final JSONObject parsed = mParser.parseEndOfDocument();
        // A null document marks the body malformed and leaves the response null, so callers must
        // check the parse error.
        if (parsed == null) {
            setParseError(ParseError.ParseErrorMalformedBody);
        } else {
            // The byte total is handed over only here, after every chunk has been counted, so it
            // covers the whole body even when an earlier chunk failed to parse.
            mResponse = new PandaRegisterDeviceResponseJsonParser().parse(parsed, mResponseLength);
        }
    }
}
