/*
 * Implements the shared HTTP logic of a message-queue REST client, leaving request building and
 * transport to subclasses through newRequestBuilder and process. init must run first: it finds the
 * authentication server through a service registry (primary region, then fallback), obtains an
 * OAuth client-credentials token, and parses organization and environment ids out of the
 * configured API URL. Each queue operation (receive, send, ack, nack, TTL change, fallback config)
 * builds a request with User-Agent and bearer headers inside withAccessToken. The request then
 * runs through an exponential-backoff retry loop that also refreshes the token on unauthorized
 * replies, and the final response is mapped to domain results or an error Observable. The cached
 * token, the choice of token endpoint and the disposed flag are instance state shared by all these
 * calls.
 */
package com.garletia.mq.restclient.client.mq;

import com.google.gson.reflect.TypeToken;
import com.garletia.mq.restclient.client.Request;
import com.garletia.mq.restclient.client.RequestBuilder;
import com.garletia.mq.restclient.client.Response;
import com.garletia.mq.restclient.client.authenticationserver.AuthenticationServerUrlBuilder;
import com.garletia.mq.restclient.client.authenticationserver.domain.ApiMeResponse;
import com.garletia.mq.restclient.client.authenticationserver.domain.OauthTokenResponse;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQReceiveBatchResponse;
import com.garletia.mq.restclient.client.mq.domain.DefaultFallbackConfigResult;
import com.garletia.mq.restclient.client.mq.domain.DefaultMessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.FallbackConfigResult;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.NewTtl;
import com.garletia.mq.restclient.client.mq.domain.OAuthCredentials;
import com.garletia.mq.restclient.client.mq.domain.ServiceRegistryResponse;
import com.garletia.mq.restclient.exception.ExceptionFactory;
import com.garletia.mq.restclient.exception.MQClientConnectionException;
import com.garletia.mq.restclient.internal.DestinationLocation;
import com.garletia.mq.restclient.internal.impl.DestinationLocationBuilder;
import com.garletia.mq.restclient.utils.ClientUtils;
import com.garletia.mq.restclient.utils.FallbackSystemProperties;
import com.garletia.mq.restclient.utils.JsonUtils;
import com.garletia.mq.restclient.utils.MessageUtils;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;
import rx.observables.BlockingObservable;
import rx.schedulers.Schedulers;

/**
 * Subclasses supply the concrete HTTP transport; the constructor rejects a malformed API URL
 * before any request can be attempted.
 */
public abstract class AbstractCourierRestClient implements CourierRestClient {

    public static final String BATCH_SIZE_QUERY_PARAM = "batchSize";
    public static final String POOLING_TIME_QUERY_PARAM = "pollingTime";
    public static final String LOCK_TTL_QUERY_PARAM = "lockTtl";
    public static final long DEFAULT_TIMEOUT_MILLIS = 20000;
    /**
     * Read once at class load from the max.retries.failure.operation system property, default 5.
     * Ack, nack, modifyTtl and the service-registry lookup use it through processWithRetry, which
     * allows up to six attempts with the default.
     */
    public static final int MAX_RETRIES = Integer.getInteger("max.retries.failure.operation", 5);

    /**
     * Added to the polling time to form the request timeout, so the HTTP wait runs two seconds
     * past the long poll; pollingTime 10000 gives a 12000 ms timeout.
     */
    protected static final int EXTRA_RECEIVE_TIMEOUT = 2000;
    /**
     * Only mockSendCall uses this, as the pause before a mocked primary-publish timeout.
     */
    private static final int MILLISECONDS_TO_WAIT_FOR_FALLBACK_CONFIG_API = 30000;
    private static final String ORGANIZATIONS = "organizations";
    private static final String ENVIRONMENTS = "environments";


    /**
     * Per-request backoff state. Each processWithCustomRetryCount call creates a new one, so
     * intervals grow across the retries of one request but are not shared with other requests.
     */
    final static class ExponentialBackOffExecution {

        private final long initialInterval;

        private final double multiplier;

        private final long maxInterval;

        /**
         * -1 marks that no interval has been handed out yet.
         */
        private long currentInterval = -1;

        ExponentialBackOffExecution(long initialInterval, double multiplier, long maxInterval) {
            this.initialInterval = initialInterval;
            this.multiplier = multiplier;
            this.maxInterval = maxInterval;
        }

        /**
         * Returns successive base intervals. With the defaults 1000, 2 and 30000 it yields 1000,
         * 2000, 4000, 8000 and 16000, then 30000 (32000 capped), then 30000 on every later call
         * because of the first branch.
         */
        long nextBackOff() {
            if(currentInterval >= this.maxInterval) {
                return this.maxInterval;
            }
            else if (currentInterval < 0) {
                this.currentInterval = Math.min(this.initialInterval, this.maxInterval);
            }
            else {
                this.currentInterval = Math.min((long)(this.currentInterval * this.multiplier), this.maxInterval);
            }
            return this.currentInterval;
        }
    }

    private static final String AUTHENTICATION_TOKEN_TYPE = "Bearer ";

    /**
     * Parsed with Long.parseLong during class initialization, so a non-numeric property value
     * makes the class fail to load. The multiplier is a whole number here, although
     * ExponentialBackOffExecution accepts a double.
     */
    private static final long BACK_OFF_MULTIPLIER = Long.parseLong(System.getProperty("object.store.client.back.off.multiplier", "2"));
    private static final long BACK_OFF_INITIAL_WAIT = Long.parseLong(System.getProperty("object.store.client.back.off.initial.wait", "1000"));
    private static final long BACK_OFF_MAX_INTERVAL = Long.parseLong(System.getProperty("object.store.client.back.off.max.interval", "30000"));

    /**
     * Shared immutable list returned for 204 receives; callers cannot add to it.
     */
    private static final List<AnypointMQMessage> EMPTY_MESSAGES_LIST = Collections.emptyList();
    /**
     * Attempts allowed per getAccessToken call before the login error is thrown.
     */
    private static final int MAX_GET_ACCESS_TOKEN_RETRIES = 5;
    private static final int HTTP_UNPROCESSABLE_ENTITY = 422;
    private static final int HTTP_TOO_MANY_REQUESTS = 429;
    private static final int HTTP_MAX_ERROR_CODE = 599;
    /**
     * Gson TypeTokens keep generic element types, such as the list of batch responses, that plain
     * class literals would erase.
     */
    private static final Type MESSAGES_LIST_TYPE = new TypeToken<List<AnypointMQReceiveBatchResponse>>() {}.getType();
    private static final Type FALLBACK_CONFIG_RESULT_TYPE = new TypeToken<DefaultFallbackConfigResult>() {}.getType();
    private static final Type MESSAGE_ID_RESULT_TYPE = new TypeToken<DefaultMessageIdResult>() {}.getType();
    private static final Type MESSAGE_IDS_RESULT_TYPE = new TypeToken<List<DefaultMessageIdResult>>() {}.getType();
    private static final Type SERVICE_REGISTRY_TYPE = new TypeToken<ServiceRegistryResponse>() {}.getType();
    private static final Type OAUTH2_TOKEN_TYPE = new TypeToken<OauthTokenResponse>() {}.getType();
    private static final Type API_ME_TYPE = new TypeToken<ApiMeResponse>() {}.getType();
    private final OAuthCredentials oAuthCredentials;
    private final String userAgentInfo;
    private final CourierUrlBuilder courierUrlBuilder;
    /**
     * Set by getServiceRegistry during init. createOauthRequest and throwGetAccessTokenError
     * dereference it, so no token can be fetched before init.
     */
    private AuthenticationServerUrlBuilder authenticationServerUrlBuilder;
    /**
     * Pending token request created by resetAccessToken. getAccessToken reads its first response;
     * it is replaced when the token is reset or when the 422 path switches endpoints.
     */
    private BlockingObservable<Response> observableAccessTokenResponse;
    /**
     * Cached bearer token, null until fetched and again after resetAccessToken. It is read without
     * locking on the getAccessToken fast path and when request lambdas build the Authorization
     * header.
     */
    private String accessToken;
    private final String inputApiUrl;
    /**
     * Filled by getClientInformation during init; it stays null until then, and
     * getDestinationLocation passes that null on.
     */
    private String defaultOrganizationId;
    private String defaultEnvironmentId;
    /**
     * Selects the connected-app token endpoint. A 422 token response sets it; only
     * ensureAccessToken clears it, and only when no token is cached, so later resets after a 401
     * keep the switched endpoint.
     */
    private boolean useV2Oauth2TokenEndpoint = false;



    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractCourierRestClient.class);
    /**
     * Volatile because the retry path checks it from other threads, such as those running
     * Observable.timer. Once true, each new attempt and each scheduled retry ends with an
     * MQClientConnectionException, and nothing here sets it back.
     */
    private volatile boolean alreadyDisposed = false;
    /**
     * SecureRandom shared by request-id generation and backoff jitter.
     */
    private Random rand;

    /**
     * Accepts an http or https URL whose path starts with
     * /api/v1/organizations/<id>/environments/<id>. The host part cannot contain a slash, and
     * because the match uses find with a ^ anchor, anything after the environment id is allowed.
     */
    private static final String REGEX_PATTERN = "^https?:\\/\\/[a-zA-Z0-9:.-]*\\/api\\/v1\\/organizations\\/[a-zA-Z0-9-]*\\/environments\\/[a-zA-Z0-9-]*";
    // request ids are formatted as random (version 4, IETF variant) UUID bytes
    private static final int RANDOM_ID_BYTE_SIZE = 16;
    /**
     * Byte 6 keeps its low four bits and gets 4 in its high four bits. Byte 8 keeps its low six
     * bits and gets binary 10 in its top two bits, which gives the version and variant layout
     * named in the comment above.
     */
    private static final byte VERSION_MASK = 15;
    private static final byte VERSION_4 = 64;
    private static final int VERSION_MASK_INDEX = 6;
    private static final byte VARIANT_MASK = 63;
    private static final byte VARIANT_IETF = -128;
    private static final int VARIANT_MASK_INDEX = 8;


    /**
     * inputApiUrl is assigned before validateAndSetCourierURL because that method reads the field,
     * and a URL failing REGEX_PATTERN throws IllegalArgumentException at this point. A null or
     * blank user agent falls back to ClientUtils.getUserAgent().
     */
    public AbstractCourierRestClient(final String courierApiUrl, final OAuthCredentials oAuthCredentials, final String userAgentInfo) throws IllegalArgumentException {
        this.inputApiUrl = courierApiUrl;
        this.courierUrlBuilder = validateAndSetCourierURL();
        this.oAuthCredentials = oAuthCredentials;
        this.userAgentInfo = (userAgentInfo == null || userAgentInfo.trim().isEmpty()) ? ClientUtils.getUserAgent() : userAgentInfo;
        rand = new SecureRandom();
    }

    @Override
    public void init() {
        // The order is required: the registry lookup sets authenticationServerUrlBuilder, which
        // the token request needs, and the org and env ids are parsed last. Each step throws on
        // failure, so later steps do not run.
        getServiceRegistry();

        ensureAccessToken();
        getClientInformation();
    }

    @Override
    public void validate() {
        // Sends a fresh token request that ignores the cached token and blocks for its first
        // response. Only an OK response counts as valid, and errors emitted by process are thrown
        // from first().
        if (!process(createOauthRequest()).toBlocking().first().isOk()) {
            throw new MQClientConnectionException("Connection is not valid");
        }
    }


    @Override
    public void dispose(){
        // Only sets the flag; retry steps see it before their next attempt.
        LOGGER.debug("Client Disposed");
        alreadyDisposed = true;
    }

    @Override
    public DestinationLocation getDestinationLocation(String destinationName) {
        // Builds the location under the org and env parsed from the API URL, so init must have
        // run. A null, empty or whitespace-only name fails the argument check.
        ClientUtils.checkArgument(destinationName != null && !destinationName.trim().isEmpty(), "destinationName cannot be null nor empty");
        return new DestinationLocationBuilder().setOrganizationId(getDefaultOrganizationId()).setEnvironmentId(getDefaultEnvironmentId()).setName(destinationName).build();
    }


    public String getDefaultOrganizationId() {
        return defaultOrganizationId;
    }

    public String getDefaultEnvironmentId() {
        return defaultEnvironmentId;
    }


    /**
     * init calls this. When no token is cached it resets the endpoint choice to the standard token
     * URL before fetching, so an earlier 422 switch does not carry into this fetch.
     * withAccessToken calls getAccessToken directly and keeps whatever endpoint is set.
     */
    protected void ensureAccessToken() {
        if (this.accessToken == null) {
            useV2Oauth2TokenEndpoint = false;
            getAccessToken();
        }
    }


    protected String getBaseUri() {
        return this.courierUrlBuilder.getBaseUri();
    }

    /**
     * Test hooks driven by FallbackSystemProperties. It returns a TimeoutException Observable for
     * the region whose flag is set, or null, meaning no mock applies and the real request is sent.
     */
    private Observable<List<AnypointMQMessage>> mockReceiveCall(boolean useFallbackDestination) {
        if (!useFallbackDestination && FallbackSystemProperties.getMockConsumeFromPrimaryFailureMunit()) {
            return  Observable.error(new TimeoutException("Mocking backend connection timeout error for consume from primary region"));
        } else if (useFallbackDestination && FallbackSystemProperties.getMockConsumeFromFallbackFailureMunit()) {
            return  Observable.error(new TimeoutException("Mocking backend connection timeout error for consume from fallback region"));
        }
        return null;
    }

    /**
     * Same as mockReceiveCall but for single-message send. The primary-region mock first blocks
     * the calling thread for MILLISECONDS_TO_WAIT_FOR_FALLBACK_CONFIG_API and then returns the
     * error.
     */
    private Observable<MessageIdResult> mockSendCall(boolean useFallbackDestination) {
        if (!useFallbackDestination && FallbackSystemProperties.getMockPublishToPrimaryFailureMunit()) {
            try {
                Thread.sleep(MILLISECONDS_TO_WAIT_FOR_FALLBACK_CONFIG_API);
            } catch (Exception e) {}
            return  Observable.error(new TimeoutException("Mocking backend connection timeout error for publish to primary region"));
        } else if (useFallbackDestination && FallbackSystemProperties.getMockPublishToFallbackFailureMunit()) {
            return  Observable.error(new TimeoutException("Mocking backend connection timeout error for publish to fallback region"));
        }
        return null;
    }

    @Override
    public Observable<List<AnypointMQMessage>> receive(final DestinationLocation destinationLocation,
                                                       final int batchSize,
                                                       final long pollingTime,
                                                       final long lockTtl,
                                                       final boolean useFallbackDestination,
                                                       final boolean shortPolling,
                                                       final int retryCount) {

        // Mock flags are checked before any token work, so a mocked failure makes no network call.
        Observable<List<AnypointMQMessage>> mockedReceivedCall = mockReceiveCall(useFallbackDestination);
        if (mockedReceivedCall != null) {
            return mockedReceivedCall;
        }

        RequestBuilder requestBuilder = newRequestBuilderWithAgent().use(RequestBuilder.Method.GET).to(
                this.courierUrlBuilder.messages(destinationLocation, useFallbackDestination));
        // A batch size of 1 or less omits the parameter, which leaves the choice to the server.
        if (batchSize > 1) {
            requestBuilder.withQueryParam(BATCH_SIZE_QUERY_PARAM, Integer.toString(batchSize));
        }
        // Short polling sends pollingTime 0 but still derives the timeout from the given
        // pollingTime; shortPolling with pollingTime 0 gives a 2000 ms timeout. When neither is
        // set, no timeout override is applied.
        if(pollingTime > 0 || shortPolling){
            requestBuilder.withQueryParam(POOLING_TIME_QUERY_PARAM, Long.toString(shortPolling ? 0 : pollingTime));
            requestBuilder.waitingUpTo(pollingTime + EXTRA_RECEIVE_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        // Lock TTLs of zero or less are not sent.
        if (lockTtl > 0) {
            requestBuilder.withQueryParam(LOCK_TTL_QUERY_PARAM, Long.toString(lockTtl));
        }
        // The Authorization header is added inside the supplier so that it reads the token
        // withAccessToken has just ensured. The caller's retryCount sets the retry budget.
        return withAccessToken(() -> processWithCustomRetryCount(requestBuilder.withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken).build(), retryCount)
                .flatMap(response -> {
                    try {
                        // A 204 yields the shared empty list without reading the body.
                        if (response.getStatusCode() == 204) {
                            return Observable.just(EMPTY_MESSAGES_LIST);
                        }
                        if (response.isOk()) {
                            final String body = response.getBody();
                            return Observable.just(courierRestMessagesFromJson(body));
                        }
                        // A non-OK response that reaches this point is either a status that is not
                        // retried or the last 5xx or 429 after the retries ran out. Both become an
                        // error carrying the friendly status text.
                        return Observable.error(ExceptionFactory.create("RECEIVE MESSAGES", response, friendlyMessage(response)));
                    }catch (Exception e){
                        // Parse failures, including the IllegalArgumentException from
                        // courierRestMessagesFromJson, are wrapped the same way.
                        return Observable.error(ExceptionFactory.create("RECEIVE MESSAGES", e));
                    }
                }));
    }

    @Override
    public Observable<FallbackConfigResult> getFallbackConfig(DestinationLocation destinationLocation,
                                                              boolean useFallbackDestination,
                                                              int retryCount) {
        // Fetches the fallback configuration with the caller's retry budget; unlike receive and
        // single send, it has no mock hook.
        return withAccessToken(() -> oneResultFallbackConfig(
            "GET FALLBACK CONFIG",
            processWithCustomRetryCount(newRequestBuilderWithAgent().use(RequestBuilder.Method.GET)
                        .to(this.courierUrlBuilder.fallbackConfig(destinationLocation, useFallbackDestination))
                        .withHeader("Content-Type", "application/json")
                        .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                        .build(), retryCount)
            )//withAccessToken
        );
    }

    @Override
    public Observable<MessageIdResult> send(final DestinationLocation destinationLocation,
                                            final AnypointMQMessage message,
                                            final boolean useFallbackDestination,
                                            final int retryCount) {

        // Only this single-message send honours the publish mock flags; the list overload has no
        // mock check.
        Observable<MessageIdResult> mockedSendCall = mockSendCall(useFallbackDestination);
        if (mockedSendCall != null) {
            return mockedSendCall;
        }

        // PUT to the message's own URL, keyed by its message id. The result carries the response
        // status code that oneResult sets.
        return withAccessToken(() -> oneResult(
            "SEND ONE MESSAGE",
            processWithCustomRetryCount(newRequestBuilderWithAgent().use(RequestBuilder.Method.PUT).to(
                        this.courierUrlBuilder.message(destinationLocation, message.getMessageId(), useFallbackDestination))
                        .withBody(JsonUtils.toJson(message))
                        .withHeader("Content-Type", "application/json")
                        .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                        .build(), retryCount)
            )
        );
    }

    @Override
    public Observable<List<MessageIdResult>> send(final DestinationLocation destinationLocation,
                                                  final List<AnypointMQMessage> messages,
                                                  final boolean useFallbackDestination,
                                                  final int retryCount) {
        // Batch send PUTs the whole list as one JSON body to the messages collection URL, and the
        // per-message results come back as a list.
        return withAccessToken(() -> manyResults(
            "SEND MANY MESSAGES",
            processWithCustomRetryCount(newRequestBuilderWithAgent().use(RequestBuilder.Method.PUT).to(
                    this.courierUrlBuilder.messages(destinationLocation, useFallbackDestination))
                    .withBody(JsonUtils.toJson(messages))
                    .withHeader("Content-Type", "application/json")
                    .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                    .build(), retryCount)
            )
        );
    }

    @Override
    public Observable<MessageIdResult> ack(final DestinationLocation destinationLocation,
                                           final Lock lock, final boolean usedFallbackDestination) {
        // Ack, nack and modifyTtl use processWithRetry, so their budget is MAX_RETRIES rather than
        // a count from the caller. Ack deletes the message and names the lock id in the JSON body.
        return withAccessToken(() -> oneResult(
            "ACK ONE MESSAGE",
            processWithRetry(newRequestBuilderWithAgent().use(RequestBuilder.Method.DELETE).to(
                this.courierUrlBuilder.message(destinationLocation, lock.getMessageId(), usedFallbackDestination))
                .withBody(JsonUtils.toJson("lockId", lock.getLockId()))
                .withHeader("Content-Type", "application/json")
                .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                .build())
            )
        );
    }

    @Override
    public Observable<List<MessageIdResult>> ack(final DestinationLocation destinationLocation,
                                                 final List<Lock> locks,
                                                 final boolean usedFallbackDestination) {
        // Batch ack sends all locks as one JSON body to the messages URL.
        return withAccessToken(() -> manyResults(
            "ACK MANY MESSAGES",
            processWithRetry(newRequestBuilderWithAgent().use(RequestBuilder.Method.DELETE).to(
                this.courierUrlBuilder.messages(destinationLocation, usedFallbackDestination))
                .withBody(JsonUtils.toJson(locks))
                .withHeader("Content-Type", "application/json")
                .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                .build())
            )
        );
    }

    @Override
    public Observable<MessageIdResult> nack(final DestinationLocation destinationLocation,
                                            final Lock lock, final boolean usedFallbackDestination) {

        // Nack deletes the lock itself, addressed by message id and lock id in the URL, and sends
        // no body.
        return withAccessToken(() -> oneResult(
            "NOT-ACK ONE MESSAGE",
            processWithRetry(newRequestBuilderWithAgent().use(RequestBuilder.Method.DELETE).to(
                this.courierUrlBuilder.lock(destinationLocation, lock.getMessageId(), lock.getLockId(), usedFallbackDestination))
                .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                .build())
            )
        );
    }

    @Override
    public Observable<List<MessageIdResult>> nack(final DestinationLocation destinationLocation,
                                                  final List<Lock> locks,
                                                  final boolean usedFallbackDestination) {
        // Batch nack sends DELETE to the locks collection URL with the lock list as body.
        return withAccessToken(() -> manyResults(
            "NOT-ACK MANY MESSAGES",
            processWithRetry(newRequestBuilderWithAgent().use(RequestBuilder.Method.DELETE).to(
                this.courierUrlBuilder.locks(destinationLocation, usedFallbackDestination))
                .withBody(JsonUtils.toJson(locks))
                .withHeader("Content-Type", "application/json")
                .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                .build())
            )
        );
    }

    @Override
    public Observable<MessageIdResult> modifyTtl(final DestinationLocation destinationLocation,
                                                 final NewTtl newTtl,
                                                 final boolean usedFallbackDestination) {
        // PATCH on the lock URL changes that lock's TTL; the ttl is turned into its decimal string
        // before JsonUtils builds the body.
        return withAccessToken(() -> oneResult(
            "MODIFY TTL ONE MESSAGE",
            processWithRetry(newRequestBuilderWithAgent().use(RequestBuilder.Method.PATCH).to(
                this.courierUrlBuilder.lock(destinationLocation, newTtl.getMessageId(), newTtl.getLockId(), usedFallbackDestination))
                .withBody(JsonUtils.toJson("ttl", Long.toString(newTtl.getTtl())))
                .withHeader("Content-Type", "application/json")
                .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                .build())
            )
        );
    }

    @Override
    public Observable<List<MessageIdResult>> modifyTtl(final DestinationLocation destinationLocation,
                                                       final List<NewTtl> newTtls,
                                                       final boolean usedFallbackDestination) {
        // Batch TTL change sends PATCH to the locks collection with the NewTtl list as body.
        return withAccessToken(() -> manyResults(
            "MODIFY TTL MANY MESSAGES",
            processWithRetry(newRequestBuilderWithAgent().use(RequestBuilder.Method.PATCH).to(
                this.courierUrlBuilder.locks(destinationLocation, usedFallbackDestination))
                .withBody(JsonUtils.toJson(newTtls))
                .withHeader("Content-Type", "application/json")
                .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                .build())
            )
        );
    }

    /**
     * Public and called from the constructor, so it relies on inputApiUrl being set already.
     */
    public CourierUrlBuilder validateAndSetCourierURL() throws IllegalArgumentException {
        final String baseUrl = obtainBaseURL(inputApiUrl);
        return new CourierUrlBuilder(baseUrl);
    }

    public String obtainBaseURL(String inputUrl) throws IllegalArgumentException {
        if (!validateInputURL(inputUrl)) {
            throw new IllegalArgumentException("Invalid api url provided " + inputUrl);
        }
        int index = inputUrl.indexOf("/" + ORGANIZATIONS);
        return inputUrl.substring(0,index);
    }

    public boolean validateInputURL(String inputUrl) {
        // Compiles the pattern on every call; the ^ anchor makes find act as a prefix match.
        Pattern r = Pattern.compile(REGEX_PATTERN);
        Matcher m = r.matcher(inputUrl);
        return m.find();
    }



    /**
     * Ensures a token before the supplier runs, so request lambdas read a non-null accessToken. A
     * failed login is returned as an error Observable instead of being thrown at the caller; with
     * a cached token this costs only a field read.
     */
    private <T> Observable<T> withAccessToken(final Supplier<Observable<T>> requestExecutor) {
        try {
            getAccessToken(); //force to obtain a valid access token
        } catch (Exception e) {
            return Observable.error(e);
        }
        return requestExecutor.get();
    }

    /**
     * Clears the token and prepares a new token request. The work is skipped when the token is
     * already null and a request is pending, so repeated calls before a new token arrives reuse
     * the pending request.
     */
    private synchronized void resetAccessToken() {
        if (accessToken != null || observableAccessTokenResponse == null) {
            accessToken = null;
            observableAccessTokenResponse = process(createOauthRequest()).toBlocking();
        }
    }

    /**
     * Returns null when the URL builder has no registry URL for the chosen region, which the
     * fallback path treats as having no fallback.
     */
    private Request createServiceRegistryRequest(boolean useFallbackRegion){
        String url = this.courierUrlBuilder.serviceRegistryUrl(useFallbackRegion);
        if(url == null){
            return null;
        }
        return newRequestBuilderWithAgent().use(RequestBuilder.Method.GET).to(url).build();
    }

    /**
     * Client-credentials form body with client id and secret URL-encoded as UTF-8. The endpoint
     * follows useV2Oauth2TokenEndpoint at build time, and each build generates a new X-Request-Id.
     */
    private Request createOauthRequest() {
        return newRequestBuilderWithAgent().use(RequestBuilder.Method.POST)
            .to(useV2Oauth2TokenEndpoint ? this.authenticationServerUrlBuilder.connAppOauth2TokenUrl() : this.authenticationServerUrlBuilder.oauth2TokenUrl())
                .withHeader("Content-Type", "application/x-www-form-urlencoded")
                .withHeader("X-Request-Id", generateRequestId())
                .withBody("client_id=" + URLEncoder.encode(this.oAuthCredentials.getClientId(), StandardCharsets.UTF_8) + "&client_secret=" + URLEncoder.encode(this.oAuthCredentials.getClientSecret(), StandardCharsets.UTF_8) + "&grant_type=client_credentials")
                .build();
    }

    /**
     * Returns 32 lowercase hex characters with no dashes. %02x formats each byte as two digits, so
     * a negative byte such as -128 prints as 80.
     */
    private String generateRequestId(){
        byte[] randomBytes = new byte[RANDOM_ID_BYTE_SIZE];
        rand.nextBytes(randomBytes);
        randomBytes[VERSION_MASK_INDEX] &= VERSION_MASK;
        randomBytes[VERSION_MASK_INDEX] |= VERSION_4;
        randomBytes[VARIANT_MASK_INDEX] &= VARIANT_MASK;
        randomBytes[VARIANT_MASK_INDEX] |= VARIANT_IETF;
        StringBuilder sb = new StringBuilder();
        for (byte b : randomBytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * The primary lookup runs inside the try, so a non-OK response or any exception falls through
     * to the fallback region. The fallback call sits outside the try, so its exceptions propagate;
     * a missing fallback URL or a non-OK fallback response ends in the thrown service-registry
     * error.
     */
    private void getServiceRegistry(){
        try {
            Response response = processWithRetry(createServiceRegistryRequest(false)).toBlocking().first();
            if(response!= null && response.isOk()) {
                ServiceRegistryResponse serviceRegistryResponse = JsonUtils.fromJson(response.getBody(), SERVICE_REGISTRY_TYPE);
                this.authenticationServerUrlBuilder = new AuthenticationServerUrlBuilder(serviceRegistryResponse.getAuthenticationServer().getUrl());
                return;
            }
            // if it fails, it will use the fallback region
        }catch (Exception e){}

        Request serviceRegistryRequest = createServiceRegistryRequest(true);
        if (serviceRegistryRequest != null) {
            LOGGER.warn("Primary region is down, trying to fetch authentication url from fallback region");
            Response fallbackResponse = processWithRetry(serviceRegistryRequest).toBlocking().first();
            if (fallbackResponse!= null && fallbackResponse.isOk()) {
                ServiceRegistryResponse serviceRegistryResponse = JsonUtils.fromJson(fallbackResponse.getBody(), SERVICE_REGISTRY_TYPE);
                this.authenticationServerUrlBuilder = new AuthenticationServerUrlBuilder(serviceRegistryResponse.getAuthenticationServer().getUrl());
                return;
            }
        }
        // getFriendlyErrorMessage always throws, so init stops here.
        getFriendlyErrorMessage("Can not get url from service registry " + courierUrlBuilder.serviceRegistryUrl(), "GET SERVICE REGISTRY AGAINST BROKER", null);
    }

    /**
     * For example, .../organizations/o1/environments/e1 yields urlParams
     * organizations/o1/environments/e1, tokens [organizations, o1, environments, e1], org o1 and
     * env e1. A failed URL check throws before any parsing.
     */
    private void getClientInformation() {
        if (!validateInputURL(inputApiUrl)) {
            getFriendlyErrorMessage("Can not get org and env information from " + inputApiUrl, "GET CLIENT INFORMATION FROM API URL",  null);
        }
        int index = inputApiUrl.indexOf("/" + ORGANIZATIONS);
        String urlParams = inputApiUrl.substring(index + 1);
        String[] tokens = urlParams.split("/");
        int orgTokenIndex = 0;
        int envTokenIndex = 2;
        if (tokens[orgTokenIndex].equals(ORGANIZATIONS) && tokens[envTokenIndex].equals(ENVIRONMENTS)) {
            this.defaultOrganizationId = tokens[orgTokenIndex+1];
            this.defaultEnvironmentId = tokens[envTokenIndex+1];
        } else {
            getFriendlyErrorMessage("Can not get org and env information from " + inputApiUrl, "GET CLIENT INFORMATION FROM API URL", null);
        }
    }

    /**
     * Always throws even though it returns void. The response's friendly text is appended after "
     * - " only when a response is given and its text is not blank.
     */
    private void getFriendlyErrorMessage(String errorMessage, String operation, Response response) {
        StringBuilder friendlyMessage = new StringBuilder(errorMessage);
        if (response != null) {
            String responseMessage = friendlyMessage(response);
            if(!responseMessage.trim().isEmpty()) {
                friendlyMessage.append(" - ").append(responseMessage);
            }
        }
        throw ExceptionFactory.create(operation, response, friendlyMessage.toString());
    }

    /**
     * Double-checked: the unsynchronized check returns a cached token cheaply, and the second
     * check under the lock lets only the first of several waiting threads fetch. Each attempt
     * reads the first response of the pending request. An OK body sets the token, a 422 switches
     * to the connected-app endpoint and prepares a new request, and any other status or exception
     * just uses up the attempt.
     */
    public String getAccessToken() {
        if (accessToken != null) {
            return accessToken;
        }
        Response accessTokenResponse = null;
        Exception lastException = null;
        synchronized (this) {
            if (accessToken == null) {
                if (observableAccessTokenResponse == null) {
                    resetAccessToken();
                }
                // 5 retries for obtaining access token
                int accessTokenRetries = 0;
                // The post-increment compares before counting, so the test passes for counter
                // values 0 to 4 and the loop runs at most five times.
                while(accessToken == null && accessTokenRetries++ < MAX_GET_ACCESS_TOKEN_RETRIES) {
                    accessTokenResponse = null;
                    try {
                        // Blocks until the token request emits. An exception is kept for the error
                        // message and counts as a failed attempt.
                        accessTokenResponse = observableAccessTokenResponse.first();
                    }catch (Exception e){
                        lastException = e;
                    }

                    if (accessTokenResponse != null && accessTokenResponse.isOk()) {
                        final OauthTokenResponse oauthTokenResponse = JsonUtils.fromJson(accessTokenResponse.getBody(), OAUTH2_TOKEN_TYPE);
                        accessToken = oauthTokenResponse.getAccessToken();
                    } else {
                        // a 422 response switches to the connected app token endpoint
                        if (accessTokenResponse != null && accessTokenResponse.getStatusCode() == HTTP_UNPROCESSABLE_ENTITY) {
                            // For example, a 422 on attempt 1 sets the flag and drops the old
                            // request, and resetAccessToken then builds one against
                            // connAppOauth2TokenUrl for attempt 2 to read. resetAccessToken is
                            // synchronized on this same object and reenters the lock already held.
                            useV2Oauth2TokenEndpoint = true;
                            observableAccessTokenResponse = null;
                            resetAccessToken();
                        }
                    }
                }
            }
        }

        // Reports the last response and the last exception seen, which may come from different
        // attempts.
        if(accessToken == null){
            throwGetAccessTokenError(accessTokenResponse, lastException);
        }
        return accessToken;
    }

    /**
     * Builds a message such as "Can not login into Authentication Server <token url> - NOT
     * AUTHORISED - <exception message>", naming whichever endpoint was last in use. It is logged
     * at debug and then thrown.
     */
    private void throwGetAccessTokenError(Response accessTokenResponse, Exception lastException) {
        String logError = "Can not login into Authentication Server ";
        if(useV2Oauth2TokenEndpoint){
           logError +=  this.authenticationServerUrlBuilder.connAppOauth2TokenUrl();
        }else{
            logError += this.authenticationServerUrlBuilder.oauth2TokenUrl();
        }
        StringBuilder sb = new StringBuilder(logError);
        String response = friendlyMessage(accessTokenResponse);
        if (!response.trim().isEmpty()) {
            sb.append(" - ").append(response);
        }
        if (lastException != null) {
            sb.append(" - ").append(lastException.getMessage());
        }
        LOGGER.debug(sb.toString());
        throw ExceptionFactory.create("AUTHORIZE AGAINST AUTH SERVER", accessTokenResponse, sb.toString(), lastException);
    }


    /**
     * Turns a response into error text: 401 and 422 get fixed messages, and anything else reads
     * like "503 - Service Unavailable (body)". Null gives an empty string, which callers treat as
     * nothing to append.
     */
    private String friendlyMessage(final Response response) {
        if (response != null) {
            if (response.getStatusCode() == 401) {
                return "NOT AUTHORISED";
            }
            if (response.getStatusCode() == HTTP_UNPROCESSABLE_ENTITY) {
                return "CONNECTED APP CLIENT-ID " + oAuthCredentials.getClientId() + " COULD NOT BE AUTHORISED ";
            }
            return String.format("%d - %s (%s)", response.getStatusCode(), response.getStatusText(), response.getBody());
        }
        return "";
    }

    /**
     * Default budget: MAX_RETRIES retries after the first attempt.
     */
    private Observable<Response> processWithRetry(final Request request) {
        return processWithCustomRetryCount(request, MAX_RETRIES);
    }

    /**
     * A new backoff per call keeps one request's growing intervals from affecting other requests.
     * remaining counts attempts, so retryCount 2 gives remaining 3: the first call plus two
     * retries. totalRetries is used only for logging.
     */
    private Observable<Response> processWithCustomRetryCount(final Request request, final int retryCount) {
        ExponentialBackOffExecution backOffExecution = new ExponentialBackOffExecution(BACK_OFF_INITIAL_WAIT, BACK_OFF_MULTIPLIER, BACK_OFF_MAX_INTERVAL);
        //total retries + 1 initial call
        return internalProcessWithRetry(request, null, null, retryCount+1, retryCount, backOffExecution);
    }

    /**
     * Runs one attempt of the retry loop. Statuses 500 to 599 and 429 are retried with the
     * response kept, any error is retried with the throwable kept, and other responses, including
     * other 4xx, pass straight through. The disposed check comes before each attempt.
     */
    private Observable<Response> internalProcessWithRetry(final Request request,
                                                          final Response res,
                                                          final Throwable throwable,
                                                          final int remaining,
                                                          final int totalRetries,
                                                          final ExponentialBackOffExecution exponentialBackOff) {
        if(alreadyDisposed){
            return Observable.error(new MQClientConnectionException("Client has already been disposed"));
        }else if (remaining <= 0) {
            // Reached only when the starting count is zero or less; otherwise getRetryObservable
            // ends the loop itself once remaining reaches zero.
            return getErrorResponse(res, throwable, totalRetries);
        }else {
            return internalProcess(request)
                    .flatMap(new Func1<Response, Observable<? extends Response>>() {
                        @Override
                        public Observable<? extends Response> call(final Response response) {
                            // Trace with retryCount 2: attempts run at remaining 3, 2 and 1. After
                            // the third 503, remaining - 1 is 0, and getRetryObservable hands that
                            // 503 back as a normal response.
                            if ((response.getStatusCode() >= 500 && response.getStatusCode() <= HTTP_MAX_ERROR_CODE) || (response.getStatusCode() == HTTP_TOO_MANY_REQUESTS)) {
                                return getRetryObservable(request, response, exponentialBackOff, null, remaining - 1, totalRetries);
                            } else {
                                return Observable.just(response);
                            }
                        }
                    })
                    .onErrorResumeNext(new Func1<Throwable, Observable<? extends Response>>() {
                        @Override
                        public Observable<? extends Response> call(final Throwable th) {
                            // Errors include those from the token-refresh resend in
                            // internalProcess, so a failed refresh also uses up an attempt.
                            return getRetryObservable(request, null, exponentialBackOff, th, remaining - 1, totalRetries);
                        }
                    });
        }
    }

    /**
     * A throwable ends as an error Observable. Without one, the last retryable response, such as a
     * final 503 or 429, is emitted as a normal item, and the operation mappers turn it into an
     * error through its non-OK status.
     */
    private Observable<Response> getErrorResponse(final Response res, final Throwable throwable, final int totalRetries) {
        if (throwable != null) {
            if(totalRetries == 0) {
                LOGGER.error("There was an error processing operation", throwable);
            }else{
                LOGGER.error("There was an error processing operation after {} retries", totalRetries , throwable);
            }
            return Observable.error(throwable);
        } else {
            return Observable.just(res);
        }
    }

    /**
     * Ends the loop when attempts run out or the throwable is a RejectedExecutionException, which
     * is never retried. Otherwise defer postpones computing the jittered delay until subscription.
     * The timer then reruns internalProcessWithRetry with the same backoff object and the reduced
     * count.
     */
    private Observable<? extends Response> getRetryObservable(final Request request,
                                                              final Response response,
                                                              final ExponentialBackOffExecution exponentialBackOff,
                                                              final Throwable throwable,
                                                              final int remaining,
                                                              final int totalRetries) {
        if(alreadyDisposed){
            return Observable.error(new MQClientConnectionException("Client has already been disposed"));
        }else if ((remaining == 0) || (throwable instanceof RejectedExecutionException)) {
            return getErrorResponse(response, throwable, totalRetries);
        } else {
            return Observable.defer(() -> {
                final long nextBackOff = getExpoBackOffWithJitter(exponentialBackOff);
                LOGGER.warn("There was an error processing operation retrying in {}ms, remaining attempts {}", nextBackOff, remaining, throwable);
                return Observable.timer(nextBackOff, TimeUnit.MILLISECONDS)
                                 .flatMap(time -> internalProcessWithRetry(
                                     request,
                                     response,
                                     throwable,
                                     remaining,
                                     totalRetries,
                                     exponentialBackOff
                                 ));
            });
        }
    }

    /**
     * Scales the base interval by a random factor from 1 up to BACK_OFF_MULTIPLIER and caps the
     * result at BACK_OFF_MAX_INTERVAL. With the default multiplier 2, a base of 4000 gives 4000 to
     * just under 8000 ms, and a base of 16000 can be capped to 30000. A null backoff means the
     * maximum wait.
     */
    private long getExpoBackOffWithJitter(ExponentialBackOffExecution exponentialBackOff) {
        if(exponentialBackOff == null) {
            return BACK_OFF_MAX_INTERVAL;
        }
        long next = exponentialBackOff.nextBackOff();
        next = (long)(next * (1.0f + (rand.nextFloat() * (BACK_OFF_MULTIPLIER-1))));
        if(next > BACK_OFF_MAX_INTERVAL) {
            next = BACK_OFF_MAX_INTERVAL;
        }

        return next;
    }

    /**
     * Wraps process so that an unauthorized response, or the IllegalStateException that
     * isUnauthorized recognises, triggers a token refresh and a resend. The resent request's
     * response skips this check, so a second unauthorized response is passed on as is.
     */
    private Observable<Response> internalProcess(final Request request) {
        return process(request).flatMap(new Func1<Response, Observable<Response>>() {
            @Override
            public Observable<Response> call(final Response response) {
                if (response.isUnauthorized()) {
                    return regenerateTokenAndRetry(request);
                }
                return Observable.just(response);
            }
        })
            .onErrorResumeNext(new Func1<Throwable, Observable<Response>>() {
            @Override
            public Observable<Response> call(final Throwable throwable) {
                if (isUnauthorized(throwable)) {
                    return regenerateTokenAndRetry(request);
                }
                LOGGER.debug("An error occurred while processing request {}", request.toString(), throwable);
                return Observable.error(throwable);
            }
        });
    }

    /**
     * observeOn runs the token reset and the blocking getAccessToken on a new thread instead of
     * the thread that delivered the 401. The original request is rewrapped with a fresh
     * Authorization header, and if the new token fetch throws, the exception becomes an error of
     * this Observable.
     */
    private Observable<Response> regenerateTokenAndRetry(final Request request) {
        return Observable.just(null).observeOn(Schedulers.newThread()).flatMap(new Func1<Object, Observable<Response>>() {
            @Override
            public Observable<Response> call(final Object empty) {
                resetAccessToken();
                Request retryRequest = newRequestBuilderWithAgent().wrap(request)
                    .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                    .build();
                return process(retryRequest);
            }
        });
    }

    /**
     * Treats an IllegalStateException carrying this exact message, a 401 without a
     * WWW-Authenticate header, as unauthorized, the same as an unauthorized response.
     */
    private boolean isUnauthorized(final Throwable throwable) {
        return ClientUtils.ofType(throwable, IllegalStateException.class) &&
               ClientUtils.withMessage(throwable, "401 response received, but no WWW-Authenticate header was present");
    }

    /**
     * Maps the final response to a FallbackConfigResult when OK. A non-OK response or a parse
     * failure becomes an error tagged with the operation name.
     */
    private Observable<FallbackConfigResult> oneResultFallbackConfig(final String operation, final Observable<Response> responseObservable) {
        return responseObservable.flatMap(new Func1<Response, Observable<FallbackConfigResult>>() {
            @Override
            public Observable<FallbackConfigResult> call(final Response response) {
                try {
                    if (response.isOk()) {
                        return Observable.just(JsonUtils.<FallbackConfigResult>fromJson(response.getBody(), FALLBACK_CONFIG_RESULT_TYPE));
                    }
                    return Observable.error(ExceptionFactory.create(operation, response, friendlyMessage(response)));
                } catch (Exception e) {
                    return Observable.error(ExceptionFactory.create(operation, e));
                }
            }
        });
    }


    /**
     * Same mapping for single-message results, also copying the HTTP status code into the result
     * so callers can see which success code came back.
     */
    private Observable<MessageIdResult> oneResult(final String operation, final Observable<Response> responseObservable) {

        return responseObservable.flatMap(new Func1<Response, Observable<MessageIdResult>>() {
            @Override
            public Observable<MessageIdResult> call(final Response response) {
                try {
                    if (response.isOk()) {
                        DefaultMessageIdResult defaultMessageIdResult = JsonUtils.<DefaultMessageIdResult>fromJson(response.getBody(), MESSAGE_ID_RESULT_TYPE);
                        defaultMessageIdResult.setStatusCode(response.getStatusCode());
                        return Observable.just(defaultMessageIdResult);
                    }
                    return Observable.error(ExceptionFactory.create(operation, response, friendlyMessage(response)));
                } catch (Exception e) {
                    return Observable.error(ExceptionFactory.create(operation, e));
                }
            }
        });


    }

    /**
     * List variant: the body is read as a list of DefaultMessageIdResult, and no status code is
     * set on the entries.
     */
    private Observable<List<MessageIdResult>> manyResults(final String operation, final Observable<Response> responseObservable) {

        return responseObservable.flatMap(new Func1<Response, Observable<List<MessageIdResult>>>() {
            @Override
            public Observable<List<MessageIdResult>> call(final Response response) {
                try {
                    if (response.isOk()) {
                        return Observable.just(JsonUtils.<List<MessageIdResult>>fromJson(response.getBody(), MESSAGE_IDS_RESULT_TYPE));
                    }
                    return Observable.error(ExceptionFactory.create(operation, response, friendlyMessage(response)));
                } catch (Exception e) {
                    return Observable.error(ExceptionFactory.create(operation, e));
                }
            }
        });
    }

    /**
     * Deserialization failures are rethrown as IllegalArgumentException carrying the parser's
     * message. Entries are converted in order, so the returned list keeps the server's order.
     */
    private List<AnypointMQMessage> courierRestMessagesFromJson(final String json) {
        final List<AnypointMQMessage> messages = new ArrayList<>();
        final List<AnypointMQReceiveBatchResponse> restMessages;
        try {
            restMessages = JsonUtils.fromJson(json, MESSAGES_LIST_TYPE);
        }catch (Exception e){
            throw new IllegalArgumentException("Json deserialization error - "+ e.getMessage(), e);
        }
        for (AnypointMQReceiveBatchResponse restMessage : restMessages) {
            messages.add(restMessage.convertToAnypointMQMessage());
        }
        return messages;
    }


    /**
     * Returns an empty suffix for a null or empty id, so the log line then ends at the URL.
     */
    private String formatRequestIdForLogging(final String requestId) {
        if (requestId == null || requestId.isEmpty()) {
            return "";
        } else {
            return " with Request Id: " + requestId;
        }
    }

    /**
     * Protected logging hooks for subclasses to call around process; everything goes to debug
     * except the warnings in logProcessError.
     */
    protected void logProcessStart(final Request request, final String requestId) {
        LOGGER.debug("Sending {} request to {}{}", request.getMethod(), request.getUrl(), formatRequestIdForLogging(requestId));
    }

    protected void logProcessSuccess(final Request request, final Response response) {
        LOGGER.debug("Received response from {} {}. Request Id: {}. Response code: {}", request.getMethod(), request.getUrl(), getRequestId(response), response.getStatusCode());
    }

    /**
     * Timeouts log only at debug. Interrupted or refused connections warn without a stack trace
     * and log the trace at debug. Any other error warns with MessageUtils.getCompleteMessage(e)
     * and logs the trace at debug.
     */
    protected void logProcessError(final Request request, final Throwable e, final String requestId) {
        if(ClientUtils.isTimeout(e)){
            LOGGER.debug("Request timed out from {} {}{}", request.getMethod(), request.getUrl(), formatRequestIdForLogging(requestId));
        } else if (ClientUtils.isConnectionInterrupted(e)) {
            LOGGER.warn("Connection unexpectedly closed from {} {}{}", request.getMethod(), request.getUrl(), formatRequestIdForLogging(requestId));
            LOGGER.debug("Connection unexpectedly closed from {} {}{}", request.getMethod(), request.getUrl(), formatRequestIdForLogging(requestId), e);
        } else if (ClientUtils.isConnectionRefused(e)) {
            LOGGER.warn("Can not connect to broker for {} {}{}", request.getMethod(), request.getUrl(), formatRequestIdForLogging(requestId));
            LOGGER.debug("Can not connect to broker for {} {}{}", request.getMethod(), request.getUrl(), formatRequestIdForLogging(requestId), e);
        } else {
            LOGGER.warn("Error from {} {}{} {}", request.getMethod(), request.getUrl(), formatRequestIdForLogging(requestId), MessageUtils.getCompleteMessage(e));
            LOGGER.debug("Error from {} {}{}", request.getMethod(), request.getUrl(), formatRequestIdForLogging(requestId), e);
        }
    }

    /**
     * Falls back to No-Id when the header is missing or empty, or when reading it throws, so
     * success logging never fails on header access.
     */
    private String getRequestId(final Response response) {
        try {
            String requestId = response.getHeader("X-Request-Id");
            if (requestId == null || requestId.isEmpty()) {
                requestId = "No-Id";
            }
            return requestId;
        } catch (Exception e) {
            return "No-Id";
        }
    }

    /**
     * Every request built in this class goes through here, so each one carries the User-Agent
     * chosen in the constructor.
     */
    private RequestBuilder newRequestBuilderWithAgent() {
        return newRequestBuilder().withHeader("User-Agent", userAgentInfo);
    }

    /**
     * Subclasses supply the builder and the transport; what process returns feeds every retry,
     * token and mapping step above.
     */
    protected abstract RequestBuilder newRequestBuilder();

    protected abstract Observable<Response> process(Request request);
}
