package zeph.http2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import zeph.client.HttpClientRequest;
import zeph.client.HttpClientResponse;
import zeph.http2.hpack.HpackDecoder;

/**
 * HTTP/2 connection handler for the client side.
 * 
 * <p>Manages the HTTP/2 connection lifecycle including connection preface,
 * settings negotiation, stream management, frame processing, and flow control.</p>
 * 
 * <p>This handler is transport-agnostic: it receives raw input/output bytes
 * via {@link #processData(byte[])} and produces output via internal buffers.
 * It does not manage any I/O directly.</p>
 */
public class Http2ClientHandler {
	
	/** Connection states */
	public enum State {
		INIT,
		AWAITING_SETTINGS,
		OPEN,
		GOAWAY_RECEIVED,
		CLOSED
	}

	private State state = State.INIT;
	
	/** Settings for this connection (local and remote) */
	private final Http2Settings localSettings;
	private final Http2Settings remoteSettings;
	
	/** Next stream ID to use for client-initiated streams (odd numbers) */
	private int nextStreamId = 1;
	
	/** Active streams: streamId -> ClientStream tracking request/response state */
	private final Map<Integer, ClientStream> streams = new ConcurrentHashMap<>();
	
	/** Connection-level flow control: bytes we can send to the server */
	private int connectionSendWindow = Http2Settings.DEFAULT_INITIAL_WINDOW_SIZE;
	
	/** Connection-level flow control: bytes the server can send to us */
	private int connectionRecvWindow = Http2Settings.DEFAULT_INITIAL_WINDOW_SIZE;
	
	// HTTP/2 protocol components (transport-agnostic)
	private final Http2FrameReader frameReader;
	private final Http2FrameWriter frameWriter;
	private final HpackDecoder hpackDecoder;
	
	/** For CONTINUATION frame processing */
	private int headerStreamId;
	private ByteBuffer headerBuffer;
	private boolean headerEndStream;
	
	/** Buffer for partial frame data that couldn't be fully parsed */
	private ByteBuffer pendingFrameData;
	
	/** Output ByteBuffer for writing frames - reused to avoid allocations */
	private ByteBuffer outputBuffer;

	/**
	 * Called when a stream completes with a response.
	 */
	public interface StreamCompleteListener {
		void onStreamComplete(ClientStream stream, HttpClientResponse response);
	}

	private StreamCompleteListener streamCompleteListener;
	
	/**
	 * Represents an active client-side HTTP/2 stream with request/response state.
	 */
	public static class ClientStream {
		private final int streamId;
		private final CompletableFuture<HttpClientResponse> future;
		private final HttpClientRequest request;
		private final Map<String, Object> opts;
		private final long startTime;
		private Http2Stream.State state;
		// Per-stream flow control
		private int sendWindow;  // bytes we can send on this stream
		private int recvWindow;  // bytes the server can send on this stream
		// Redirect tracking
		private int redirectCount;
		// Response accumulation
		private int statusCode;
		private final Map<String, String> responseHeaders = new HashMap<>();
		private final ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
		
		public ClientStream(int streamId, CompletableFuture<HttpClientResponse> future,
				HttpClientRequest request, int sendWindow, int recvWindow) {
			this(streamId, future, request, sendWindow, recvWindow, 0);
		}

		public ClientStream(int streamId, CompletableFuture<HttpClientResponse> future,
				HttpClientRequest request, int sendWindow, int recvWindow, int redirectCount) {
			this.streamId = streamId;
			this.future = future;
			this.request = request;
			this.opts = request.getOpts();
			this.startTime = System.currentTimeMillis();
			this.state = Http2Stream.State.IDLE;
			this.sendWindow = sendWindow;
			this.recvWindow = recvWindow;
			this.redirectCount = redirectCount;
		}

		public int getStreamId() { return streamId; }
		public CompletableFuture<HttpClientResponse> getFuture() { return future; }
		public HttpClientRequest getRequest() { return request; }
		public long getStartTime() { return startTime; }
		public Http2Stream.State getState() { return state; }
		public void setState(Http2Stream.State state) { this.state = state; }
		public int getStatusCode() { return statusCode; }
		public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
		public Map<String, String> getResponseHeaders() { return responseHeaders; }
		
		public int getRedirectCount() { return redirectCount; }
		public void incrementRedirectCount() { this.redirectCount++; }
		
		public void appendBody(byte[] data, int offset, int length) {
			bodyBuffer.write(data, offset, length);
		}
		
		public byte[] getBody() {
			// Returns a new copy of the accumulated body on every call.
			return bodyBuffer.toByteArray();
		}
		
		/**
		 * Windows are plain ints and can go negative after a SETTINGS decrease or a send that
		 * exceeds them.
		 */
		public void consumeSendWindow(int amount) { sendWindow -= amount; }
		public void updateSendWindow(int delta) { sendWindow += delta; }
		public int getSendWindow() { return sendWindow; }
		
		public void consumeRecvWindow(int amount) { recvWindow -= amount; }
		public void updateRecvWindow(int delta) { recvWindow += delta; }
		public int getRecvWindow() { return recvWindow; }

		/** Gets the opts map from the original request */
		public Map<String, Object> getOpts() { return opts; }
	}
	
	/** Creates a new HTTP/2 client handler with default settings */
	public Http2ClientHandler() {
		this(new Http2Settings());
	}
	
	/** Creates a new HTTP/2 client handler with the given local settings */
	public Http2ClientHandler(Http2Settings localSettings) {
		this.localSettings = localSettings;
		this.remoteSettings = new Http2Settings();
		
		// The reader enforces the frame size this side advertises. The writer uses the default
		// until the server's SETTINGS arrive.
		this.frameReader = new Http2FrameReader(localSettings.getMaxFrameSize());
		this.frameWriter = new Http2FrameWriter(remoteSettings.getMaxFrameSize());
		this.hpackDecoder = new HpackDecoder(
			localSettings.getHeaderTableSize(),
			localSettings.getMaxHeaderListSize()
		);
		this.outputBuffer = ByteBuffer.allocate(65536);
	}

	public void setStreamCompleteListener(StreamCompleteListener listener) {
		this.streamCompleteListener = listener;
	}
	
	public State getState() { return state; }
	public boolean isOpen() { return state == State.OPEN; }
	public boolean canAcceptRequest() {
		// Requests are accepted before the server's SETTINGS arrive, limited by the default
		// concurrent-stream value held in remoteSettings.
		return (state == State.OPEN || state == State.AWAITING_SETTINGS) &&
			   streams.size() < remoteSettings.getMaxConcurrentStreams();
	}
	public int getActiveStreamCount() { return streams.size(); }
	
	/**
	 * Generates the HTTP/2 connection preface bytes.
	 * Includes the magic string "PRI * HTTP/2.0\r\n\r\n" followed by a SETTINGS frame.
	 * 
	 * @return the connection preface bytes
	 */
	public byte[] getConnectionPreface() {
		outputBuffer.clear();
		// Magic string
		outputBuffer.put(Http2FrameType.CONNECTION_PREFACE);
		// SETTINGS frame
		frameWriter.writeSettings(outputBuffer, localSettings);
		
		// Send connection-level WINDOW_UPDATE to increase flow control window
		int desiredWindow = localSettings.getInitialWindowSize();
		if (desiredWindow > Http2Settings.DEFAULT_INITIAL_WINDOW_SIZE) {
			// The connection-level window starts at the default whatever SETTINGS says, and only a
			// WINDOW_UPDATE on stream 0 raises it. For example, a desired window of 1048576 over
			// the default 65535 sends an increment of 983041.
			int increment = desiredWindow - Http2Settings.DEFAULT_INITIAL_WINDOW_SIZE;
			frameWriter.writeWindowUpdate(outputBuffer, 0, increment);
			connectionRecvWindow = desiredWindow;
		}
		
		// The preface must go out before any other frames, so this is the first output on a
		// connection.
		state = State.AWAITING_SETTINGS;
		
		outputBuffer.flip();
		byte[] result = new byte[outputBuffer.remaining()];
		outputBuffer.get(result);
		return result;
	}
	
	/**
	 * Creates a new stream for the given request.
	 * Allocates a client stream ID (odd number) and registers the stream.
	 * 
	 * @param future the CompletableFuture to complete with the response
	 * @param request the HTTP request
	 * @return the allocated stream ID, or -1 if connection is full/closed
	 */
	public int createStream(CompletableFuture<HttpClientResponse> future, HttpClientRequest request) {
		return createStream(future, request, 0);
	}

	/**
	 * Creates a new stream with redirect tracking.
	 * 
	 * @param future the CompletableFuture to complete with the response
	 * @param request the HTTP request
	 * @param redirectCount the number of redirects so far
	 * @return the allocated stream ID, or -1 if connection is full/closed
	 */
	public int createStream(CompletableFuture<HttpClientResponse> future, HttpClientRequest request, int redirectCount) {
		if (!canAcceptRequest()) {
			return -1;
		}
		
		int streamId = nextStreamId;
		// Adding 2 keeps client stream ids odd: 1, 3, 5 and so on.
		nextStreamId += 2;
		
		ClientStream stream = new ClientStream(streamId, future, request,
			remoteSettings.getInitialWindowSize(), localSettings.getInitialWindowSize(), redirectCount);
		streams.put(streamId, stream);
		return streamId;
	}
	
	/**
	 * Builds the list of HTTP/2 pseudo-headers and regular headers for a request.
	 * 
	 * @param request the HTTP request
	 * @param includeContentLength whether to add content-length header
	 * @param contentLength the content-length value
	 * @return list of header name-value pairs
	 */
	public List<String[]> buildHttp2Headers(HttpClientRequest request, boolean includeContentLength, long contentLength) {
		List<String[]> headers = new ArrayList<>();
		
		// HTTP/2 pseudo-headers
		headers.add(new String[]{":method", request.getMethod()});
		headers.add(new String[]{":path", request.getRequestUri()});
		headers.add(new String[]{":scheme", request.isSecure() ? "https" : "http"});
		headers.add(new String[]{":authority", request.getHost() + 
			(needsPortInAuthority(request) ? ":" + request.getPort() : "")});
		
		// Regular headers (filter out HTTP/1.1-specific headers)
		Map<String, String> reqHeaders = request.getHeaders();
		if (reqHeaders != null) {
			for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
				// Names are lowercased because HTTP/2 requires lowercase field names. Host is
				// dropped because :authority takes its place, and the other skipped names are
				// connection-specific headers that HTTP/2 does not allow.
				String name = entry.getKey().toLowerCase();
				// Skip HTTP/1.1-specific headers
				if (name.equals("connection") || name.equals("transfer-encoding") ||
					name.equals("host") || name.equals("upgrade")) {
					continue;
				}
				headers.add(new String[]{name, entry.getValue()});
			}
		}
		
		// Basic auth, as the HTTP/1.1 path sends it
		String[] basicAuth = request.getBasicAuth();
		if (basicAuth != null) {
			headers.add(new String[]{"authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
				(basicAuth[0] + ":" + basicAuth[1]).getBytes(java.nio.charset.StandardCharsets.UTF_8))});
		}
		
		// Ensure user-agent is set
		boolean hasUserAgent = reqHeaders != null && reqHeaders.keySet()
			.stream().anyMatch(k -> k.equalsIgnoreCase("user-agent"));
		if (!hasUserAgent) {
			headers.add(new String[]{"user-agent", "zeph/1.0"});
		}
		
		// Add content-length if we have a body
		if (includeContentLength) {
			boolean hasContentLength = reqHeaders != null && reqHeaders.keySet()
				.stream().anyMatch(k -> k.equalsIgnoreCase("content-length"));
			if (!hasContentLength) {
				headers.add(new String[]{"content-length", String.valueOf(contentLength)});
			}
		}
		
		return headers;
	}
	
	/**
	 * Builds HEADERS + DATA frames for sending a request on an HTTP/2 stream.
	 * 
	 * @param streamId the stream ID (must already exist)
	 * @return the frame bytes to send to the server, or null if stream not found
	 */
	public byte[] buildRequestFrames(int streamId) {
		ClientStream stream = streams.get(streamId);
		if (stream == null) {
			return null;
		}
		
		HttpClientRequest request = stream.getRequest();
		byte[] body = request.getBody();
		boolean hasBody = body != null && body.length > 0;
		
		// Build output buffer sized for headers + body
		int maxFrameSize = remoteSettings.getMaxFrameSize();
		int frameCount = hasBody ? (body.length / maxFrameSize + 1) : 0;
		// The estimate is 8192 bytes for the header block plus the body plus a 9-byte header per
		// DATA frame. A 40000-byte body at a 16384 frame size needs 3 frames, 48219 bytes in all,
		// and reuses outputBuffer. A 100000-byte body estimates 108255 bytes and gets a fresh
		// buffer.
		int estimatedSize = 8192 + (hasBody ? body.length + frameCount * 9 : 0);
		ByteBuffer buf = (estimatedSize > outputBuffer.capacity()) ? 
			ByteBuffer.allocate(estimatedSize) : outputBuffer;
		
		buf.clear();
		
		// HEADERS frame
		List<String[]> headers = buildHttp2Headers(request, hasBody, hasBody ? body.length : 0);
		frameWriter.writeHeaders(buf, streamId, headers, !hasBody); // endStream only if no body
		
		stream.setState(hasBody ? Http2Stream.State.OPEN : Http2Stream.State.HALF_CLOSED_LOCAL);
		
		// DATA frame(s) if body is present
		if (hasBody) {
			// The whole body is written at once and the send windows are not checked here; larger
			// bodies go through buildHeadersOnlyFrames and buildDataFrame instead.
			frameWriter.writeData(buf, streamId, body, true); // endStream on final data
			stream.setState(Http2Stream.State.HALF_CLOSED_LOCAL);
			
			// Consume flow control window
			connectionSendWindow -= body.length;
			stream.consumeSendWindow(body.length);
		}
		
		buf.flip();
		byte[] result = new byte[buf.remaining()];
		buf.get(result);
		return result;
	}
	
	/**
	 * Builds HEADERS-only frames for the flow-control path.
	 * DATA frames are sent separately as the server provides WINDOW_UPDATE credits.
	 * 
	 * @param streamId the stream ID (must already exist)
	 * @param contentLength the total body length (for content-length header)
	 * @return the HEADERS frame bytes, or null if stream not found
	 */
	public byte[] buildHeadersOnlyFrames(int streamId, long contentLength) {
		ClientStream stream = streams.get(streamId);
		if (stream == null) {
			return null;
		}
		
		HttpClientRequest request = stream.getRequest();
		
		ByteBuffer buf = ByteBuffer.allocate(8192);
		buf.clear();
		
		// HEADERS frame with endStream=false (DATA frames follow)
		List<String[]> headers = buildHttp2Headers(request, contentLength > 0, contentLength);
		frameWriter.writeHeaders(buf, streamId, headers, false);
		
		// The stream stays OPEN until a buildDataFrame call with endStream set moves it to
		// HALF_CLOSED_LOCAL.
		stream.setState(Http2Stream.State.OPEN);
		
		buf.flip();
		byte[] result = new byte[buf.remaining()];
		buf.get(result);
		return result;
	}
	
	/**
	 * Returns the available send window for a stream (min of connection and stream windows).
	 * 
	 * @param streamId the stream ID
	 * @return available bytes that can be sent
	 */
	public int getAvailableSendWindow(int streamId) {
		ClientStream stream = streams.get(streamId);
		if (stream == null) {
			return 0;
		}
		return Math.min(connectionSendWindow, stream.getSendWindow());
	}
	
	/**
	 * Returns the current connection-level send window.
	 * 
	 * @return connection send window in bytes
	 */
	public int getConnectionSendWindow() {
		return connectionSendWindow;
	}
	
	/**
	 * Builds DATA frames for a chunk of body data.
	 * Used during flow-controlled sending when window updates arrive.
	 * 
	 * @param streamId the stream ID
	 * @param data the chunk of body data to send
	 * @param endStream true if this is the last data chunk
	 * @return the DATA frame bytes, or null if stream not found
	 */
	public byte[] buildDataFrame(int streamId, byte[] data, boolean endStream) {
		ClientStream stream = streams.get(streamId);
		if (stream == null) {
			return null;
		}
		
		int maxFrameSize = remoteSettings.getMaxFrameSize();
		int frameCount = data.length > 0 ? (data.length / maxFrameSize + 1) : 1;
		// There is one extra 9-byte header beyond the per-frame count, so an empty chunk still has
		// room. A zero-length data array gives an 18-byte buffer for a single empty DATA frame,
		// which can carry END_STREAM.
		ByteBuffer buf = ByteBuffer.allocate(data.length + frameCount * 9 + 9);
		
		buf.clear();
		frameWriter.writeData(buf, streamId, data, endStream);
		
		if (endStream) {
			stream.setState(Http2Stream.State.HALF_CLOSED_LOCAL);
		}
		
		// Consume flow control window
		connectionSendWindow -= data.length;
		stream.consumeSendWindow(data.length);
		
		buf.flip();
		byte[] result = new byte[buf.remaining()];
		buf.get(result);
		return result;
	}
	
	/**
	 * Determines if the :authority pseudo-header needs to include the port.
	 */
	private boolean needsPortInAuthority(HttpClientRequest request) {
		int port = request.getPort();
		if (request.isSecure()) {
			// The port is omitted only for the scheme's default: 443 for https and 80 for http.
			return port != 443;
		} else {
			return port != 80;
		}
	}
	
	/**
	 * Processes incoming raw bytes from the server.
	 * Parses frames, processes them, and returns any output bytes to send back
	 * (e.g., SETTINGS_ACK, PING_ACK, WINDOW_UPDATE).
	 * 
	 * @param data the raw bytes received from the server
	 * @return output bytes to send back to the server (may be empty, never null)
	 * @throws Http2FrameReader.Http2Exception if a connection error occurs
	 */
	public byte[] processData(byte[] data) throws Http2FrameReader.Http2Exception {
		ByteBuffer input;
		
		// Combine with any pending data from previous call
		if (pendingFrameData != null && pendingFrameData.hasRemaining()) {
			// Leftover bytes from an incomplete frame are prepended to the new input, so a frame
			// split across reads is parsed whole; 5 pending bytes plus 100 new gives a 105-byte
			// buffer.
			int totalSize = pendingFrameData.remaining() + data.length;
			input = ByteBuffer.allocate(totalSize);
			input.put(pendingFrameData);
			input.put(data);
			input.flip();
			pendingFrameData = null;
		} else {
			input = ByteBuffer.wrap(data);
		}
		
		// Clear output buffer for this round
		outputBuffer.clear();
		
		// Process all complete frames
		while (input.hasRemaining()) {
			Http2Frame frame = frameReader.readFrame(input);
			// readFrame returns null when the input holds no complete frame, and the unread tail
			// is kept for the next call.
			if (frame == null) {
				// Not enough data for a complete frame - save pending data
				if (input.hasRemaining()) {
					pendingFrameData = ByteBuffer.allocate(input.remaining());
					pendingFrameData.put(input);
					pendingFrameData.flip();
				}
				break;
			}
			processFrame(frame);
		}
		
		outputBuffer.flip();
		if (outputBuffer.remaining() == 0) {
			return new byte[0];
		}
		byte[] result = new byte[outputBuffer.remaining()];
		outputBuffer.get(result);
		return result;
	}
	
	/**
	 * Processes a single frame from the server.
	 */
	private void processFrame(Http2Frame frame) throws Http2FrameReader.Http2Exception {
		switch (frame.getType()) {
			case Http2FrameType.SETTINGS:
				processSettings(frame);
				break;
			case Http2FrameType.HEADERS:
				processHeaders(frame);
				break;
			case Http2FrameType.CONTINUATION:
				processContinuation(frame);
				break;
			case Http2FrameType.DATA:
				processData(frame);
				break;
			case Http2FrameType.PING:
				processPing(frame);
				break;
			case Http2FrameType.GOAWAY:
				processGoaway(frame);
				break;
			case Http2FrameType.RST_STREAM:
				processRstStream(frame);
				break;
			case Http2FrameType.WINDOW_UPDATE:
				processWindowUpdate(frame);
				break;
			// PRIORITY, PUSH_PROMISE - ignore (not needed for client)
			default:
				// Ignore unknown frame types
				break;
		}
	}
	
	/**
	 * Processes a SETTINGS frame from the server.
	 */
	private void processSettings(Http2Frame frame) throws Http2FrameReader.Http2Exception {
		if (frame.getStreamId() != 0) {
			throw new Http2FrameReader.Http2Exception(1,
				"SETTINGS on non-zero stream");
		}
		
		if (frame.isAck()) {
			if (frame.getLength() != 0) {
				throw new Http2FrameReader.Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
					"SETTINGS ACK with payload");
			}
			return;
		}
		
		// Each setting is 6 bytes: a 2-byte identifier and a 4-byte value.
		if (frame.getLength() % 6 != 0) {
			throw new Http2FrameReader.Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
				"SETTINGS payload not multiple of 6");
		}
		
		Http2Settings newSettings = Http2Settings.decode(remoteSettings, frame.getPayload());
		
		// Update per-stream send windows if initial window size changed
		int windowDelta = newSettings.getInitialWindowSize() - remoteSettings.getInitialWindowSize();
		if (windowDelta != 0) {
			for (ClientStream stream : streams.values()) {
				stream.updateSendWindow(windowDelta);
			}
		}
		
		remoteSettings.setHeaderTableSize(newSettings.getHeaderTableSize());
		remoteSettings.setEnablePush(newSettings.isEnablePush());
		remoteSettings.setMaxConcurrentStreams(newSettings.getMaxConcurrentStreams());
		remoteSettings.setInitialWindowSize(newSettings.getInitialWindowSize());
		remoteSettings.setMaxFrameSize(newSettings.getMaxFrameSize());
		remoteSettings.setMaxHeaderListSize(newSettings.getMaxHeaderListSize());
		
		// Later frames are split at the server's advertised maximum frame size.
		frameWriter.setMaxFrameSize(newSettings.getMaxFrameSize());
		
		frameWriter.writeSettingsAck(outputBuffer);
		
		// The first SETTINGS from the server opens the connection; after GOAWAY the state is left
		// unchanged.
		if (state == State.AWAITING_SETTINGS) {
			state = State.OPEN;
		}
	}
	
	/**
	 * Processes a HEADERS frame from the server (response headers).
	 */
	private void processHeaders(Http2Frame frame) throws Http2FrameReader.Http2Exception {
		int streamId = frame.getStreamId();
		if (streamId == 0) {
			throw new Http2FrameReader.Http2Exception(1,
				"HEADERS on stream 0");
		}
		
		// A stream closed here (cancelled) still has its header block decoded, to keep the HPACK table in step
		ClientStream stream = streams.get(streamId);
		// A missing entry with an id below nextStreamId is a stream opened here and since closed
		// or cancelled, so it is tolerated; an id at or above nextStreamId was never opened by
		// this client.
		if (stream == null && streamId >= nextStreamId) {
			throw new Http2FrameReader.Http2Exception(1, streamId,
				"HEADERS for unknown stream");
		}
		
		byte[] payload = frame.getPayload();
		int offset = 0;
		int length = payload.length;
		
		// Handle padding
		if (frame.isPadded()) {
			if (length < 1) {
				throw new Http2FrameReader.Http2Exception(1, streamId,
					"PADDED flag but no pad length");
			}
			int padLength = payload[0] & 0xFF;
			offset = 1;
			// The content is the payload minus the pad-length byte and the padding; a 20-byte
			// payload with 5 bytes of padding leaves 14 bytes starting at offset 1.
			length = length - 1 - padLength;
			if (length < 0) {
				throw new Http2FrameReader.Http2Exception(1, streamId,
					"Pad length exceeds payload");
			}
		}
		
		// Handle priority
		if (frame.hasPriority()) {
			if (length < 5) {
				throw new Http2FrameReader.Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR, streamId,
					"PRIORITY data missing");
			}
			// Skips the 5 bytes of priority fields, which this client does not use.
			offset += 5;
			length -= 5;
		}
		
		if (frame.isEndHeaders()) {
			processHeaderBlock(stream, payload, offset, length, frame.isEndStream());
		} else {
			// END_STREAM is only carried on the HEADERS frame, so it is saved here for when the
			// last CONTINUATION arrives.
			headerStreamId = streamId;
			headerEndStream = frame.isEndStream();
			if (length > localSettings.getMaxHeaderListSize()) {
				throw new Http2FrameReader.Http2Exception(11, streamId,
					"Header block too large");
			}
			// Sized to the block so far; processContinuation grows it up to the max header list size
			headerBuffer = ByteBuffer.allocate(length);
			headerBuffer.put(payload, offset, length);
		}
	}
	
	/**
	 * Processes a CONTINUATION frame.
	 */
	private void processContinuation(Http2Frame frame) throws Http2FrameReader.Http2Exception {
		int streamId = frame.getStreamId();
		// Only the stream whose HEADERS frame left the block open may send CONTINUATION; any other
		// frames in between are not checked here.
		if (streamId != headerStreamId) {
			throw new Http2FrameReader.Http2Exception(1,
				"CONTINUATION for unexpected stream");
		}
		
		ClientStream stream = streams.get(streamId);
		if (stream == null && streamId >= nextStreamId) {
			throw new Http2FrameReader.Http2Exception(1, streamId,
				"CONTINUATION for unknown stream");
		}
		
		byte[] payload = frame.getPayload();
		// The limit is checked against the bytes already buffered plus this frame, so a header
		// block split across many CONTINUATION frames is capped as a whole and not per frame.
		if (headerBuffer.position() + payload.length > localSettings.getMaxHeaderListSize()) {
			throw new Http2FrameReader.Http2Exception(11, streamId,
				"Header block too large");
		}
		if (headerBuffer.remaining() < payload.length) {
			// Grows the buffer to exactly the bytes held plus this payload, copying what is held;
			// for example 100 bytes held and 300 arriving gives a 400-byte buffer.
			headerBuffer = ByteBuffer.allocate(headerBuffer.position() + payload.length).put(headerBuffer.flip());
		}
		headerBuffer.put(payload);
		
		if (frame.isEndHeaders()) {
			headerBuffer.flip();
			byte[] headerBlock = new byte[headerBuffer.remaining()];
			headerBuffer.get(headerBlock);
			
			// END_STREAM is carried by the initial HEADERS frame
			processHeaderBlock(stream, headerBlock, 0, headerBlock.length, headerEndStream);
			
			headerStreamId = 0;
			headerBuffer = null;
			headerEndStream = false;
		}
	}
	
	/**
	 * Processes a decoded HPACK header block from the server.
	 * Stores response headers and status code in the stream state.
	 */
	private void processHeaderBlock(ClientStream stream, byte[] data, int offset, int length,
			boolean endStream) throws Http2FrameReader.Http2Exception {
		
		try {
			// Decoding has to happen before the null check, because skipping a block for a
			// cancelled stream would leave the HPACK dynamic table out of step with the server's
			// encoder.
			List<String[]> headers = hpackDecoder.decode(data, offset, length);
			if (stream == null) {
				return;
			}
			
			for (String[] header : headers) {
				String name = header[0];
				String value = header[1];
				
				if (name.equals(":status")) {
					// The status stays 0 if no :status header arrives. Other pseudo-headers are
					// dropped, and a repeated header name keeps only its last value.
					stream.setStatusCode(Integer.parseInt(value));
				} else if (!name.startsWith(":")) {
					// Regular response header
					stream.getResponseHeaders().put(name, value);
				}
			}
			
			// Update stream state
			if (stream.getState() == Http2Stream.State.HALF_CLOSED_LOCAL) {
				if (endStream) {
					completeStream(stream);
				}
			} else if (stream.getState() == Http2Stream.State.OPEN) {
				// The response is complete before the request body is sent in full, as for DATA with END_STREAM
				if (endStream) {
					completeStream(stream);
				}
			}
		} catch (HpackDecoder.HpackException e) {
			throw new Http2FrameReader.Http2Exception(9,
				"HPACK decoding error: " + e.getMessage());
		}
	}
	
	/**
	 * Processes a DATA frame (response body) from the server.
	 */
	private void processData(Http2Frame frame) throws Http2FrameReader.Http2Exception {
		int streamId = frame.getStreamId();
		if (streamId == 0) {
			throw new Http2FrameReader.Http2Exception(1,
				"DATA on stream 0");
		}
		
		ClientStream stream = streams.get(streamId);
		if (stream == null && streamId >= nextStreamId) {
			throw new Http2FrameReader.Http2Exception(5, streamId,
				"DATA for unknown stream");
		}
		
		byte[] payload = frame.getPayload();
		int offset = 0;
		int dataLength = payload.length;
		
		// Handle padding
		if (frame.isPadded()) {
			if (dataLength < 1) {
				throw new Http2FrameReader.Http2Exception(1, streamId,
					"PADDED flag but no pad length");
			}
			int padLength = payload[0] & 0xFF;
			offset = 1;
			dataLength = dataLength - 1 - padLength;
			if (dataLength < 0) {
				throw new Http2FrameReader.Http2Exception(1, streamId,
					"Pad length exceeds payload");
			}
		}
		
		// Update flow control windows
		connectionRecvWindow -= frame.getLength();
		
		// Send connection-level WINDOW_UPDATE if needed
		int windowSize = localSettings.getInitialWindowSize();
		// Tops the window back up to the full initial size once it falls below half. With a size
		// of 65535, a window of 30000 is under 32767, so the increment is 35535 and the window
		// returns to 65535.
		if (connectionRecvWindow < windowSize / 2) {
			int increment = windowSize - connectionRecvWindow;
			frameWriter.writeWindowUpdate(outputBuffer, 0, increment);
			connectionRecvWindow += increment;
		}
		
		// DATA for a stream closed here (cancelled) counts against the connection window only
		if (stream == null) {
			// Only after the connection window has been credited, so DATA on cancelled streams
			// still gets its connection-level WINDOW_UPDATE.
			return;
		}
		stream.consumeRecvWindow(frame.getLength());
		
		// Send stream-level WINDOW_UPDATE if needed
		if (stream.getRecvWindow() < windowSize / 2) {
			int increment = windowSize - stream.getRecvWindow();
			frameWriter.writeWindowUpdate(outputBuffer, streamId, increment);
			stream.updateRecvWindow(increment);
		}
		
		// Append body data
		stream.appendBody(payload, offset, dataLength);
		
		if (frame.isEndStream()) {
			completeStream(stream);
		}
	}
	
	/**
	 * Processes a PING frame - echo back with ACK.
	 */
	private void processPing(Http2Frame frame) throws Http2FrameReader.Http2Exception {
		if (frame.getStreamId() != 0) {
			throw new Http2FrameReader.Http2Exception(1,
				"PING on non-zero stream");
		}
		if (frame.getLength() != 8) {
			throw new Http2FrameReader.Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
				"PING payload must be 8 bytes");
		}
		// ACK frames are not answered, so two peers never echo pings back and forth.
		if (!frame.isAck()) {
			frameWriter.writePingAck(outputBuffer, frame.getPayload());
		}
	}
	
	/**
	 * Processes a GOAWAY frame from the server.
	 */
	private void processGoaway(Http2Frame frame) throws Http2FrameReader.Http2Exception {
		if (frame.getStreamId() != 0) {
			throw new Http2FrameReader.Http2Exception(1,
				"GOAWAY on non-zero stream");
		}
		
		byte[] payload = frame.getPayload();
		if (payload.length < 8) {
			throw new Http2FrameReader.Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
				"GOAWAY payload too short");
		}
		
		// The top bit is masked off because it is reserved; streams with ids up to lastStreamId
		// stay registered and may still complete.
		int lastStreamId = ((payload[0] & 0x7F) << 24) | ((payload[1] & 0xFF) << 16) |
			((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
		int errorCode = ((payload[4] & 0xFF) << 24) | ((payload[5] & 0xFF) << 16) |
			((payload[6] & 0xFF) << 8) | (payload[7] & 0xFF);
		
		// Leaving OPEN makes canAcceptRequest false, so no new streams are created on this
		// connection.
		state = State.GOAWAY_RECEIVED;
		
		// Fail all streams that will not be processed
		for (ClientStream stream : streams.values()) {
			if (stream.getStreamId() > lastStreamId) {
				streams.remove(stream.getStreamId());
				stream.getFuture().completeExceptionally(
					new Exception("Stream rejected by GOAWAY, error=" + errorCode));
			}
		}
	}
	
	/**
	 * Processes an RST_STREAM frame from the server.
	 */
	private void processRstStream(Http2Frame frame) throws Http2FrameReader.Http2Exception {
		int streamId = frame.getStreamId();
		if (streamId == 0) {
			throw new Http2FrameReader.Http2Exception(1,
				"RST_STREAM on stream 0");
		}
		if (frame.getLength() != 4) {
			throw new Http2FrameReader.Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
				"RST_STREAM payload must be 4 bytes");
		}
		
		ClientStream stream = streams.get(streamId);
		if (stream == null) {
			return;
		}
		
		byte[] payload = frame.getPayload();
		int errorCode = ((payload[0] & 0xFF) << 24) | ((payload[1] & 0xFF) << 16) |
			((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
		
		stream.setState(Http2Stream.State.CLOSED);
		streams.remove(streamId);
		
		stream.getFuture().completeExceptionally(
			new Exception("Stream reset by server, error=" + errorCode));
	}
	
	/**
	 * Processes a WINDOW_UPDATE frame from the server.
	 */
	private void processWindowUpdate(Http2Frame frame) throws Http2FrameReader.Http2Exception {
		if (frame.getLength() != 4) {
			throw new Http2FrameReader.Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
				"WINDOW_UPDATE payload must be 4 bytes");
		}
		
		byte[] payload = frame.getPayload();
		// The reserved top bit is masked off, leaving a 31-bit increment.
		int increment = ((payload[0] & 0x7F) << 24) | ((payload[1] & 0xFF) << 16) |
			((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
		
		if (increment == 0) {
			if (frame.getStreamId() == 0) {
				throw new Http2FrameReader.Http2Exception(1,
					"WINDOW_UPDATE increment 0 on connection");
			} else {
				throw new Http2FrameReader.Http2Exception(1,
					frame.getStreamId(), "WINDOW_UPDATE increment 0 on stream");
			}
		}
		
		if (frame.getStreamId() == 0) {
			// Connection-level
			long newWindow = (long) connectionSendWindow + increment;
			if (newWindow > Integer.MAX_VALUE) {
				throw new Http2FrameReader.Http2Exception(3,
					"Connection window overflow");
			}
			connectionSendWindow = (int) newWindow;
		} else {
			// Stream-level
			ClientStream stream = streams.get(frame.getStreamId());
			// Updates for streams no longer registered are ignored.
			if (stream != null) {
				long newWindow = (long) stream.getSendWindow() + increment;
				if (newWindow > Integer.MAX_VALUE) {
					throw new Http2FrameReader.Http2Exception(3,
						frame.getStreamId(), "Stream window overflow");
				}
				stream.updateSendWindow(increment);
			}
		}
	}
	
	/**
	 * Completes a stream by creating the HttpClientResponse and completing the future.
	 * Notifies the StreamCompleteListener if registered,
	 * otherwise completes the future directly.
	 */
	private void completeStream(ClientStream stream) {
		stream.setState(Http2Stream.State.CLOSED);
		streams.remove(stream.getStreamId());
		
		// Create the response
		HttpClientResponse response = new HttpClientResponse(
			stream.getStatusCode(),
			"",  // statusDesc not available from HTTP/2
			stream.getResponseHeaders(),
			stream.getBody(),
			stream.getOpts(),
			"HTTP/2"
		);

		// When a listener is registered it receives the response and the future is not completed
		// here. The stream is already removed from the map before either happens.
		if (streamCompleteListener != null) {
			streamCompleteListener.onStreamComplete(stream, response);
		} else {
			stream.getFuture().complete(response);
		}
	}
	
	/**
	 * Cancels a stream by sending RST_STREAM (CANCEL) to the server.
	 * 
	 * @param streamId the stream to cancel
	 * @return RST_STREAM frame bytes to send, or null if stream not found
	 */
	public byte[] cancelStream(int streamId) {
		// The stream is removed first, so later HEADERS or DATA for it take the null-stream paths
		// that still decode HPACK and credit the connection window.
		ClientStream stream = streams.remove(streamId);
		if (stream == null) {
			return null;
		}
		
		outputBuffer.clear();
		frameWriter.writeRstStream(outputBuffer, streamId, 8);
		
		outputBuffer.flip();
		byte[] result = new byte[outputBuffer.remaining()];
		outputBuffer.get(result);
		return result;
	}
	
	/**
	 * Sends GOAWAY and closes the connection.
	 * 
	 * @return GOAWAY frame bytes to send
	 */
	public byte[] close() {
		outputBuffer.clear();
		// Streams still registered are not failed here; failAllStreams does that.
		frameWriter.writeGoaway(outputBuffer, 0, 0, null);
		state = State.CLOSED;
		
		outputBuffer.flip();
		byte[] result = new byte[outputBuffer.remaining()];
		outputBuffer.get(result);
		return result;
	}
	
	/**
	 * Fails all active streams with the given exception.
	 */
	public void failAllStreams(Exception e) {
		for (ClientStream stream : streams.values()) {
			stream.getFuture().completeExceptionally(e);
		}
		// Futures are completed first and the map is cleared afterwards.
		streams.clear();
	}
}
