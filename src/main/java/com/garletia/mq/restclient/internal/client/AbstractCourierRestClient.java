/*
 * Base class for a REST client of a message broker. Subclasses only build and execute HTTP
 * requests; this class handles the rest. `init` must run first, in this order: read the service
 * registry to learn the authentication server, then fetch an OAuth access token, then call the
 * "api me" endpoint for the default organization and environment ids. Each message operation
 * (receive, send, ack, nack, modify TTL) first makes sure a token exists. It then passes its
 * request through `processWithRetry`, which retries 5xx, 429 and transport errors with jittered
 * exponential backoff. `internalProcess` sits inside that and renews the token once on a 401. The
 * shared state is the cached token, the cached token and client-information observables, and the
 * disposed flag that stops further retries.
 */
package com.garletia.mq.restclient.internal.client;

import static com.garletia.mq.restclient.internal.Utils.checkArgument;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;
import static rx.Observable.defer;
import static rx.Observable.error;
import static rx.Observable.just;
import static rx.Observable.timer;

import com.google.gson.reflect.TypeToken;
import com.garletia.mq.restclient.api.AnypointMQMessage;
import com.garletia.mq.restclient.api.DestinationLocation;
import com.garletia.mq.restclient.api.DestinationLocationBuilder;
import com.garletia.mq.restclient.api.Lock;
import com.garletia.mq.restclient.api.MessageIdResult;
import com.garletia.mq.restclient.api.exception.MQClientConnectionException;
import com.garletia.mq.restclient.impl.OAuthCredentials;
import com.garletia.mq.restclient.internal.ApiMeResponse;
import com.garletia.mq.restclient.internal.AuthenticationServerUrlBuilder;
import com.garletia.mq.restclient.internal.CourierRestClient;
import com.garletia.mq.restclient.internal.CourierUrlBuilder;
import com.garletia.mq.restclient.internal.ExceptionFactory;
import com.garletia.mq.restclient.internal.JsonUtils;
import com.garletia.mq.restclient.internal.MessageUtils;
import com.garletia.mq.restclient.internal.NewTtl;
import com.garletia.mq.restclient.internal.Request;
import com.garletia.mq.restclient.internal.RequestBuilder;
import com.garletia.mq.restclient.internal.Response;
import com.garletia.mq.restclient.internal.ServiceRegistryResponse;
import com.garletia.mq.restclient.internal.Utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

import rx.Observable;
import rx.functions.Func1;
import rx.observables.BlockingObservable;
import rx.schedulers.Schedulers;

/**
 * Abstract client to abstract common client funcionality between clients.
 * Extend to create other clients.
 */
public abstract class AbstractCourierRestClient implements CourierRestClient {
    public static final String BATCH_SIZE_QUERY_PARAM = "batchSize";
    public static final String POOLING_TIME_QUERY_PARAM = "pollingTime";
    public static final String LOCK_TTL_QUERY_PARAM = "lockTtl";
    public static long DEFAULT_TIMEOUT_MILLIS = 20_000;
    /**
     * Read once from the system property, defaulting to 5. `processWithRetry` allows MAX_RETRIES +
     * 1 attempts, so the default gives one first try plus five retries.
     */
    public static final int MAX_RETRIES = Integer.getInteger("max.retries.failure.operation", 5);
    protected static final Logger logger = LoggerFactory.getLogger(AbstractCourierRestClient.class);
    /**
     * Extra client-side wait added on top of a receive's polling time, so the server can end its
     * long poll before the request times out. For example, a polling time of 10000 ms gives a wait
     * of 12000 ms.
     */
    protected static final int EXTRA_RECEIVE_TIMEOUT = 2_000;
    private static final String AUTHENTICATION_TOKEN_TYPE = "Bearer ";
    /**
     * The backoff settings are parsed from system properties when the class loads, so a malformed
     * value makes class initialization fail. The multiplier is a long, which rules out fractional
     * multipliers, and it also sets the jitter range in `getExpoBackOffWithJitter`.
     */
    private static final long BACK_OFF_MULTIPLIER = Long.parseLong(System.getProperty("object.store.client.back.off.multiplier", "2"));
    private static final long BACK_OFF_INITIAL_WAIT = Long.parseLong(System.getProperty("object.store.client.back.off.initial.wait", "1000"));
    private static final long BACK_OFF_MAX_INTERVAL = Long.parseLong(System.getProperty("object.store.client.back.off.max.interval", "30000"));
    private static final List<AnypointMQMessage> EMPTY_MESSAGES_LIST = Collections.emptyList();
    /**
     * Number of attempts, not retries, shared by the token loop and the client-information loop.
     * Both loops run with no delay between attempts.
     */
    private static final int MAX_GET_ACCESS_TOKEN_RETRIES = 5;

    private final OAuthCredentials oAuthCredentials;
    private final String userAgentInfo;
    private final CourierUrlBuilder courierUrlBuilder;
    private AuthenticationServerUrlBuilder authenticationServerUrlBuilder;
    /**
     * Built by `resetAccessToken` and reused by each token attempt. Each `first()` subscribes
     * again to whatever `process` returned.
     */
    private BlockingObservable<Response> observableAccessTokenResponse;
    private String accessToken;
    private BlockingObservable<Response> observableApiMeResponse;
    private String defaultOrganizationId;
    private String defaultEnvironmentId;
    /**
     * Volatile so that a `dispose` on one thread is seen by retry chains running on scheduler
     * threads.
     */
    private volatile boolean alreadyDisposed = false;
    private Random rand;

    /**
     * Creates an instance of client base abtract class
     *
     * @param courierApiUrl      Courier api base url
     * @param oAuthCredentials   OAuth credential object containing client id and secret
     * @param userAgentInfo      User agent info
     */
    public AbstractCourierRestClient(String courierApiUrl, OAuthCredentials oAuthCredentials, String userAgentInfo) {
        this.courierUrlBuilder = new CourierUrlBuilder(courierApiUrl);
        this.oAuthCredentials = oAuthCredentials;
        // A null or blank agent string falls back to `Utils.getUserAgent()`. The chosen value goes
        // on every request through `newRequestBuilderWithAgent`.
        this.userAgentInfo = (userAgentInfo == null || userAgentInfo.trim().isEmpty()) ? Utils.getUserAgent() : userAgentInfo;
        rand = new SecureRandom();
    }

    @Override
    public void init() {
        // The order is required: the registry sets `authenticationServerUrlBuilder`, which the
        // token request needs, and the api-me request sends the token obtained in the step before
        // it.
        getServiceRegistry();
        ensureAccessToken();
        getClientInformation();
    }

    @Override
    public void validate() {
        // Sends a fresh token request and discards the token; only the status matters. It depends
        // on `authenticationServerUrlBuilder`, which only `init` sets.
        Response response = process(createOauthRequest()).toBlocking().first();
        if (!response.isOk()) {
            throw new MQClientConnectionException("Connection is not valid");
        }
    }

    @Override
    public void dispose() {
        logger.debug("Client Disposed");
        // Only raises the flag. Requests already in flight finish normally, but no further attempt
        // or scheduled retry starts in `internalProcessWithRetry` or `getRetryObservable`.
        alreadyDisposed = true;
    }

    @Override
    public DestinationLocation getDestinationLocation(String destinationName) {
        // The organization and environment ids come from `getClientInformation`.
        // `ensureAccessToken` inside the getters fetches a token but never sets these ids.
        checkArgument(destinationName != null && !destinationName.trim().isEmpty(), "destinationName cannot be null nor empty");
        return new DestinationLocationBuilder()
                .setOrganizationId(getDefaultOrganizationId())
                .setEnvironmentId(getDefaultEnvironmentId())
                .setName(destinationName)
                .build();
    }

    public String getDefaultOrganizationId() {
        ensureAccessToken();
        return defaultOrganizationId;
    }

    public String getDefaultEnvironmentId() {
        ensureAccessToken();
        return defaultEnvironmentId;
    }


    /**
     * Unsynchronized null check. `getAccessToken` repeats the check inside its lock before
     * fetching.
     */
    protected void ensureAccessToken() {
        if (this.accessToken == null) {
            getAccessToken();
        }
    }

    @Override
    public Observable<List<AnypointMQMessage>> receive(DestinationLocation destinationLocation, int batchSize, long pollingTime, long lockTtl) {
        RequestBuilder requestBuilder = newRequestBuilderWithAgent()
                .use(RequestBuilder.Method.GET)
                .to(courierUrlBuilder.messages(destinationLocation));

        // A batch size of 1 or less sends no parameter and leaves the batch size to the server.
        if(batchSize > 1) {
            requestBuilder.withQueryParam(BATCH_SIZE_QUERY_PARAM, Integer.toString(batchSize));
        }

        // Zero or a negative polling time sends no parameter and keeps the builder's default wait.
        if (pollingTime > 0) {
            requestBuilder.withQueryParam(POOLING_TIME_QUERY_PARAM, Long.toString(pollingTime));
            requestBuilder.waitingUpTo(pollingTime + EXTRA_RECEIVE_TIMEOUT, TimeUnit.MILLISECONDS);
        }

        if (lockTtl > 0) {
            requestBuilder.withQueryParam(LOCK_TTL_QUERY_PARAM, Long.toString(lockTtl));
        }

        // The request builder is prepared outside the lambda, but the Authorization header is
        // added inside it, after `withAccessToken` has made sure `accessToken` is set.
        return withAccessToken(() ->
                processWithRetry(
                        requestBuilder
                                .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                                .build())
                        .flatMap(response -> {
                            try {
                                // Checked before `isOk` so that a no-content reply becomes an
                                // empty list and its body is never parsed.
                                if (response.getStatusCode() == HTTP_NO_CONTENT) {
                                    return just(EMPTY_MESSAGES_LIST);
                                } else if (response.isOk()) {
                                    String body = response.getBody();
                                    return just(JsonUtils.courierRestMessagesFromJson(body));
                                } else {
                                    // Reached for non-retryable statuses, or for a 5xx or 429
                                    // still failing after the last retry. The message comes from
                                    // `friendlyMessage`, for example "NOT AUTHORISED".
                                    return error(ExceptionFactory.create("RECEIVE MESSAGES", response, friendlyMessage(response)));
                                }
                            } catch (Exception e) {
                                // JSON parse failures are wrapped the same way, so callers see one
                                // exception type for this operation.
                                return error(ExceptionFactory.create("RECEIVE MESSAGES", e));
                            }
                        }));
    }

    @Override
    public Observable<MessageIdResult> send(DestinationLocation destinationLocation, AnypointMQMessage message) {
        // A PUT to the message URL built from the caller's message id. A retried PUT targets the
        // same id.
        return withAccessToken(() ->
                oneResult("SEND ONE MESSAGE",
                        processWithRetry(
                                newRequestBuilderWithAgent()
                                        .use(RequestBuilder.Method.PUT)
                                        .to(courierUrlBuilder.message(destinationLocation, message.getMessageId()))
                                        .withBody(JsonUtils.toJson(message))
                                        .withHeader("Content-Type", "application/json")
                                        .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                                        .build())));
    }

    @Override
    public Observable<List<MessageIdResult>> send(DestinationLocation destinationLocation, List<AnypointMQMessage> messages) {
        return withAccessToken(() ->
                manyResults("SEND MANY MESSAGES",
                        processWithRetry(
                                newRequestBuilderWithAgent()
                                        .use(RequestBuilder.Method.PUT)
                                        .to(courierUrlBuilder.messages(destinationLocation))
                                        .withBody(JsonUtils.toJson(messages))
                                        .withHeader("Content-Type", "application/json")
                                        .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                                        .build())));
    }

    @Override
    public Observable<MessageIdResult> ack(DestinationLocation destinationLocation, Lock lock) {
        // A single ack is a DELETE on the message URL with a JSON body holding the lock id. The
        // plural form below sends the whole lock list to the messages URL.
        return withAccessToken(() ->
                oneResult("ACK ONE MESSAGE",
                        processWithRetry(
                                newRequestBuilderWithAgent()
                                        .use(RequestBuilder.Method.DELETE)
                                        .to(courierUrlBuilder.message(destinationLocation, lock.getMessageId()))
                                        .withBody(JsonUtils.toJson("lockId", lock.getLockId()))
                                        .withHeader("Content-Type", "application/json")
                                        .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                                        .build())));
    }

    @Override
    public Observable<List<MessageIdResult>> ack(DestinationLocation destinationLocation, List<Lock> locks) {
        return withAccessToken(() ->
                manyResults("ACK MANY MESSAGES",
                        processWithRetry(
                                newRequestBuilderWithAgent()
                                        .use(RequestBuilder.Method.DELETE)
                                        .to(courierUrlBuilder.messages(destinationLocation))
                                        .withBody(JsonUtils.toJson(locks))
                                        .withHeader("Content-Type", "application/json")
                                        .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                                        .build())));
    }

    @Override
    public Observable<MessageIdResult> nack(DestinationLocation destinationLocation, Lock lock) {
        // A single nack is a DELETE on the lock URL itself, which carries both message and lock
        // id, so no body or content type is sent.
        return withAccessToken(() ->
                oneResult("NOT-ACK ONE MESSAGE",
                        processWithRetry(
                                newRequestBuilderWithAgent()
                                        .use(RequestBuilder.Method.DELETE)
                                        .to(courierUrlBuilder.lock(destinationLocation, lock.getMessageId(), lock.getLockId()))
                                        .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                                        .build())));
    }

    @Override
    public Observable<List<MessageIdResult>> nack(DestinationLocation destinationLocation, List<Lock> locks) {
        return withAccessToken(() ->
                manyResults("NOT-ACK MANY MESSAGES",
                        processWithRetry(
                                newRequestBuilderWithAgent()
                                        .use(RequestBuilder.Method.DELETE)
                                        .to(courierUrlBuilder.locks(destinationLocation))
                                        .withBody(JsonUtils.toJson(locks))
                                        .withHeader("Content-Type", "application/json")
                                        .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                                        .build())));
    }

    @Override
    public Observable<MessageIdResult> modifyTtl(DestinationLocation destinationLocation, NewTtl newTtl) {
        // The TTL is sent as a string value under "ttl", on a PATCH to the lock URL.
        return withAccessToken(() ->
                oneResult("MODIFY TTL ONE MESSAGE",
                        processWithRetry(
                                newRequestBuilderWithAgent()
                                        .use(RequestBuilder.Method.PATCH)
                                        .to(courierUrlBuilder.lock(destinationLocation, newTtl.getMessageId(), newTtl.getLockId()))
                                        .withBody(JsonUtils.toJson("ttl", Long.toString(newTtl.getTtl())))
                                        .withHeader("Content-Type", "application/json")
                                        .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                                        .build())));
    }

    @Override
    public Observable<List<MessageIdResult>> modifyTtl(DestinationLocation destinationLocation, List<NewTtl> newTtls) {
        return withAccessToken(() ->
                manyResults("MODIFY TTL MANY MESSAGES",
                        processWithRetry(
                                newRequestBuilderWithAgent()
                                        .use(RequestBuilder.Method.PATCH)
                                        .to(courierUrlBuilder.locks(destinationLocation))
                                        .withBody(JsonUtils.toJson(newTtls))
                                        .withHeader("Content-Type", "application/json")
                                        .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                                        .build())));
    }

    /**
     * Runs `getAccessToken` synchronously on the calling thread, which may block while a token is
     * fetched. A token failure becomes an error observable instead of being thrown, so every
     * operation reports failures the same way.
     */
    private <T> Observable<T> withAccessToken(Supplier<Observable<T>> requestExecutor) {
        try {
            getAccessToken();
        } catch(Exception e) {
            return error(e);
        }
        return requestExecutor.get();
    }

    /**
     * Synchronized with `getAccessToken`. It rebuilds only if a token is set or no observable
     * exists yet. If several requests get a 401 at once, the first one clears the token and later
     * callers see null with an observable present, so they do not rebuild again. Nothing is
     * subscribed here; the next `getAccessToken` call does that.
     */
    private synchronized void resetAccessToken() {
        if (accessToken != null || observableAccessTokenResponse == null) {
            accessToken = null;
            observableAccessTokenResponse = process(createOauthRequest()).toBlocking();
        }
    }

    private Request createServiceRegistryRequest() {
        return newRequestBuilderWithAgent()
                .use(RequestBuilder.Method.GET)
                .to(courierUrlBuilder.serviceRegistryUrl())
                .build();
    }

    private Request createOauthRequest() {
        String clientId = oAuthCredentials.getClientId();
        String clientSecret = oAuthCredentials.getClientSecret();
        return newRequestBuilderWithAgent()
                .use(RequestBuilder.Method.POST)
                .to(authenticationServerUrlBuilder.oauth2TokenUrl())
                .withHeader("Content-Type", "application/x-www-form-urlencoded")
                .withBody("client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8) + "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8) + "&grant_type=client_credentials")
                .build();
    }

    private Request createApiMeRequest() {
        return newRequestBuilderWithAgent()
                .use(RequestBuilder.Method.GET)
                .to(authenticationServerUrlBuilder.apiMeUrl())
                .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + accessToken)
                .build();
    }

    private void getServiceRegistry() {
        // A single attempt with no retry. Any failure here propagates out of `init`.
        Response serviceRegistryResponse = process(createServiceRegistryRequest()).toBlocking().first();
        parseServiceRegistryResponse(serviceRegistryResponse);
    }

    private void getClientInformation() {
        Response apiMeResponse = null;
        Exception lastConextInfoException = null;
        int getClientInformationRetriesCounter = 0;
        // The request observable is created once; each loop attempt below subscribes to it again
        // through `first()`.
        observableApiMeResponse = process(createApiMeRequest()).toBlocking();
        // Stops once both ids are set or after five attempts. Failed or non-OK attempts are
        // retried without delay; ids still missing after the last one fail init.
        while ((defaultEnvironmentId == null || defaultOrganizationId == null) && getClientInformationRetriesCounter < MAX_GET_ACCESS_TOKEN_RETRIES) {
            getClientInformationRetriesCounter++;
            apiMeResponse = null;
            try {
                apiMeResponse = observableApiMeResponse.first();
            } catch (Exception e) {
                lastConextInfoException = e;
            }
            if (apiMeResponse != null && apiMeResponse.isOk()) {
                parseApiMeResponse(apiMeResponse);
            }
        }
        if (defaultEnvironmentId == null || defaultOrganizationId == null) {
            // Carries the last response, which is null if every attempt threw, and the last
            // exception seen, so the error shows both status and cause.
            throw ExceptionFactory.create("GET CLIENT INFORMATION", apiMeResponse, "Can not get client information " + friendlyMessage(apiMeResponse), lastConextInfoException);
        }
    }

    /**
     * Fast path without locking when a token is already cached. Otherwise it enters the lock,
     * checks again, and makes up to five back-to-back attempts on the stored observable. The first
     * OK response whose body yields a token ends the loop.
     */
    public String getAccessToken() {
        if (accessToken != null) {
            return accessToken;
        }

        Response accessTokenResponse = null;
        Exception lastAccessTokenException = null;
        synchronized (this) {
            if (accessToken == null) {
                // Created lazily on first use. After a 401, `resetAccessToken` will already have
                // replaced it.
                if (observableAccessTokenResponse == null) {
                    resetAccessToken();
                }
                int getAccessTokenRetriesCounter = 0;
                while (accessToken == null && getAccessTokenRetriesCounter < MAX_GET_ACCESS_TOKEN_RETRIES) {
                    getAccessTokenRetriesCounter++;
                    accessTokenResponse = null;
                    try {
                        accessTokenResponse = observableAccessTokenResponse.first();
                    } catch (Exception e) {
                        lastAccessTokenException = e;
                    }
                    // A non-OK response, or an OK one that yields no token, leaves `accessToken`
                    // null, so the loop tries again until the count runs out.
                    if (accessTokenResponse != null && accessTokenResponse.isOk()) {
                        parseAccessTokenResponse(accessTokenResponse);
                    }
                }
            }
        }
        if (accessToken != null) {
            return accessToken;
        }
        // For example: "Can not login into broker - NOT AUTHORISED - <last exception message>".
        // Each part is added only if it is present.
        StringBuilder errorMessage = new StringBuilder("Can not login into broker");
        String response = friendlyMessage(accessTokenResponse);
        if (!response.trim().isEmpty()) {
            errorMessage.append(" - ").append(response);
        }
        if (lastAccessTokenException != null) {
            errorMessage.append(" - ").append(lastAccessTokenException.getMessage());
        }
        logger.debug(errorMessage.toString());
        throw ExceptionFactory.create("AUTHORIZE AGAINST BROKER", accessTokenResponse, errorMessage.toString(), lastAccessTokenException);
    }

    private void parseServiceRegistryResponse(Response serviceRegistryResponseBody) {
        ServiceRegistryResponse serviceRegistryResponse = JsonUtils.fromJson(serviceRegistryResponseBody.getBody(), new TypeToken<ServiceRegistryResponse>(){}.getType());
        // Every later token and api-me request is built from this authentication server URL.
        authenticationServerUrlBuilder = new AuthenticationServerUrlBuilder(serviceRegistryResponse.getAuthenticationServer().getUrl());
    }

    private void parseAccessTokenResponse(Response accessTokenResponse) {
        String body = accessTokenResponse.getBody();
        // A null result keeps `accessToken` null, and the loop in `getAccessToken` treats that as
        // a failed attempt.
        accessToken = JsonUtils.extractValueFromJson(body, "access_token");
    }

    private void parseApiMeResponse(Response apiMeResponseBody) {
        ApiMeResponse apiMeResponse = JsonUtils.fromJson(apiMeResponseBody.getBody(), new TypeToken<ApiMeResponse>(){}.getType());
        defaultOrganizationId = apiMeResponse.getClient().getOrganizationId();
        // The environment id is read from the client's property map under the "environment" key. A
        // null here keeps the `getClientInformation` loop going.
        defaultEnvironmentId = apiMeResponse.getClient().getProperties().get("environment");
    }

    /**
     * Turns a response into error text. A 401 gives "NOT AUTHORISED", a 503 gives something like
     * "503 - Service Unavailable (<body>)", and null gives an empty string so callers can append
     * it freely.
     */
    private String friendlyMessage(Response response) {
        if (response != null) {
            if (response.getStatusCode() == HTTP_UNAUTHORIZED) {
                return "NOT AUTHORISED";
            } else {
                return String.format("%d - %s (%s)", response.getStatusCode(), response.getStatusText(), response.getBody());
            }
        } else {
            return "";
        }
    }

    private Observable<Response> processWithRetry(Request request)
    {
        // A fresh backoff per operation, so each call starts from the initial wait rather than
        // sharing progress with other calls.
        ExponentialBackOff exponentialBackOff = new ExponentialBackOff();
        exponentialBackOff.setMultiplier(BACK_OFF_MULTIPLIER);
        exponentialBackOff.setInitialInterval(BACK_OFF_INITIAL_WAIT);
        exponentialBackOff.setMaxInterval(BACK_OFF_MAX_INTERVAL);
        BackOffExecution backOffExecution = exponentialBackOff.start();
        // The budget counts attempts. Starting at 6 with the default MAX_RETRIES, attempts run at
        // remaining 6, 5, 4, 3, 2 and 1. A failure at 1 reaches `getRetryObservable` with 0 and
        // stops there.
        return internalProcessWithRetry(request, null, null, MAX_RETRIES + 1, backOffExecution);
    }

    private Observable<Response> internalProcessWithRetry(Request request,
            Response res, Throwable throwable, int remaining, BackOffExecution exponentialBackOff)
    {
        // Checked before every attempt, including those scheduled by the timer, so `dispose` cuts
        // off pending retries.
        if (alreadyDisposed) return error(new MQClientConnectionException("Client has already been disposed"));
        // An exhausted budget returns the last failure: the error if there was one, otherwise the
        // last response.
        if (remaining <= 0) return getErrorResponse(res, throwable);
        return internalProcess(request).flatMap(new Func1<Response, Observable<? extends Response>>() {
            @Override
            public Observable<? extends Response> call(Response response) {
                // `&&` binds tighter than `||`, so this reads as (500 to 599) or 429. Every other
                // status, including 4xx, is passed downstream, where `oneResult`, `manyResults` or
                // `receive` turn it into an error.
                if (response.getStatusCode() >= HTTP_INTERNAL_ERROR && response.getStatusCode() <= 599 || response.getStatusCode() == 429) {
                    return getRetryObservable(request, response, exponentialBackOff, null, remaining - 1);
                }
                return just(response);
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<? extends Response>>() {
            @Override
            public Observable<? extends Response> call(Throwable throwable) {
                // Any transport error is retried, since 401 errors were already handled inside
                // `internalProcess`.
                return getRetryObservable(request, null, exponentialBackOff, throwable, remaining - 1);
            }
        });
    }

    /**
     * With a throwable it fails with that throwable. Otherwise it emits the last response, for
     * example a final 503, which the result mappers then turn into an error with
     * `friendlyMessage`.
     */
    private Observable<Response> getErrorResponse(Response res, Throwable throwable) {
        if(throwable != null) {
            logger.error("There was an error processing operation after {} retries", MAX_RETRIES, throwable);
            return error(throwable);
        } else {
            return just(res);
        }
    }

    private Observable<? extends Response> getRetryObservable(Request request, Response response,
                                                  BackOffExecution exponentialBackOff,
                                                  Throwable throwable,
                                                  int remaining)
    {
        if (alreadyDisposed) return error(new MQClientConnectionException("Client has already been disposed"));
        // A RejectedExecutionException means an executor refused the work, so it fails at once
        // without using the remaining budget.
        if (remaining == 0 || throwable instanceof RejectedExecutionException) {
            return getErrorResponse(response, throwable);
        }

        // Deferred so that the backoff is drawn only when the retry is subscribed. The timer then
        // delays the next attempt on RxJava's scheduler instead of blocking a thread.
        return defer(() -> {
            long nextBackOff = getExpoBackOffWithJitter(exponentialBackOff);
            // `remaining` is passed on unchanged because the caller has already decremented it for
            // this attempt.
            logger.debug("There was an error processing operation retrying in {}ms, remaining attempts {}", nextBackOff, remaining, throwable);
            return timer(nextBackOff, TimeUnit.MILLISECONDS)
                    .flatMap(time -> internalProcessWithRetry(request, response, throwable, remaining, exponentialBackOff));
        });
    }

    /**
     * Scales each backoff step by a random factor between 1 and the multiplier, then caps the
     * result. With the defaults, the first step of 1000 becomes 1000 to just under 2000 ms, the
     * second of 2000 becomes 2000 to under 4000, and later values stop at 30000. A null execution
     * falls back to the maximum interval.
     */
    private long getExpoBackOffWithJitter(BackOffExecution exponentialBackOff) {
        if(exponentialBackOff == null) {
            return BACK_OFF_MAX_INTERVAL;
        }

        long next = exponentialBackOff.nextBackOff();
        // The cast truncates toward zero. With a multiplier of 1 the factor is always 1, so there
        // is no jitter.
        next = (long)( next * ( 1 + rand.nextFloat() * (BACK_OFF_MULTIPLIER - 1) ));

        if(next > BACK_OFF_MAX_INTERVAL) next = BACK_OFF_MAX_INTERVAL;

        return next;
    }

    /**
     * Renews the token on a 401, whether it arrives as a response or as the client's 401
     * exception. It then retries once through `process` directly, so a second 401 comes back as a
     * plain response, and the retry layer passes it through unretried.
     */
    private Observable<Response> internalProcess(Request request) {
        return process(request).flatMap(new Func1<Response, Observable<Response>>() {
            @Override
            public Observable<Response> call(Response response) {
                if (response.isUnauthorized()) {
                    return regenerateTokenAndRetry(request);
                } else {
                    return just(response);
                }
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<Response>>() {
            @Override
            public Observable<Response> call(Throwable throwable) {
                if (isUnauthorized(throwable)) {
                    return regenerateTokenAndRetry(request);
                } else {
                    // Other errors are logged and rethrown, so `internalProcessWithRetry` can
                    // decide whether to retry.
                    logger.debug("An error occurred while processing request {}", request.toString(), throwable);
                    return error(throwable);
                }
            }
        });
    }

    private Observable<Response> regenerateTokenAndRetry(Request request) {
        // The token fetch below blocks on `BlockingObservable.first()`. Moving onto a new thread
        // keeps that wait off the thread that delivered the 401.
        return just(null) //Dispatch operation on a new thread
                .observeOn(Schedulers.newThread())
                .flatMap(new Func1<Object, Observable<Response>>() {
                    @Override
                    public Observable<Response> call(Object empty) {
                        //Update the token and call operation again
                        resetAccessToken();
                        // Built from the original request with an Authorization value from
                        // `getAccessToken`, which fetches a token after `resetAccessToken` has
                        // cleared the old one.
                        Request retryRequest = newRequestBuilderWithAgent()
                                .wrap(request)
                                .withHeader("Authorization", AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                                .build();
                        return process(retryRequest);
                    }
                });
    }

    private boolean isUnauthorized(Throwable throwable) {
        // Detects a 401 that the HTTP layer raised as an IllegalStateException carrying this exact
        // message instead of returning a response.
        return Utils.ofType(throwable, IllegalStateException.class) &&
                Utils.withMessage(throwable, "401 response received, but no WWW-Authenticate header was present");
    }

    /**
     * Maps one response to one result: an OK body is parsed as a single message id result, and any
     * other status becomes an error named after the operation. Parse failures are wrapped with the
     * same operation name.
     */
    private Observable<MessageIdResult> oneResult(String operation, Observable<Response> responseObservable) {
      return responseObservable
                .flatMap(new Func1<Response, Observable<MessageIdResult>>() {
                    @Override
                    public Observable<MessageIdResult> call(Response response) {

                        try {
                            if (response.isOk()) {
                                return just(JsonUtils.messageIdResultFromJson(response.getBody()));
                            } else {
                                return error(ExceptionFactory.create(operation, response, friendlyMessage(response)));
                            }
                        } catch (Exception e) {
                            return error(ExceptionFactory.create(operation, e));
                        }
                    }
                });
    }

    /**
     * Same rules as `oneResult`, but an OK body is parsed as a list of message id results.
     */
    private Observable<List<MessageIdResult>> manyResults(String operation, Observable<Response> responseObservable) {
        return responseObservable
                .flatMap(new Func1<Response, Observable<List<MessageIdResult>>>() {
                    @Override
                    public Observable<List<MessageIdResult>> call(Response response) {

                        try {
                            if (response.isOk()) {
                                return just(JsonUtils.messageIdResultsFromJson(response.getBody()));
                            } else {
                                return error(ExceptionFactory.create(operation, response, friendlyMessage(response)));
                            }
                        } catch (Exception e) {
                            return error(ExceptionFactory.create(operation, e));
                        }
                    }
                });
    }

    /**
     * Logging hooks for subclasses to call from `process` around each request.
     */
    protected void logProcessStart(Request request) {
        logger.debug("Sending {} request to {}", request.getMethod(), request.getUrl());
    }

    protected void logProcessSuccess(Request request, Response response) {
        logger.debug(
                "Received response from {} {}. Request Id: {}. Response code: {}",
                request.getMethod(), request.getUrl(), getRequestId(response), response.getStatusCode());
    }

    protected void logProcessError(Request request, Throwable e) {
        // Timeouts are logged at debug level only, since long-poll receives can time out in normal
        // use. Other failures get a one-line error plus a debug entry with the stack trace.
        if (Utils.isTimeout(e)) {
            logger.debug("Request timed out from {} {}.", request.getMethod(), request.getUrl());
        } else if (Utils.isConnectionInterrupted(e)) {
            logger.error(String.format("Connection unexpectedly closed from %s %s.", request.getMethod(), request.getUrl()));
            logger.debug(String.format("Connection unexpectedly closed from %s %s.", request.getMethod(), request.getUrl()), e);
        } else if (Utils.isConnectionRefused(e)) {
            logger.error(String.format("Can not connect to broker for %s %s.", request.getMethod(), request.getUrl()));
            logger.debug(String.format("Can not connect to broker for %s %s.", request.getMethod(), request.getUrl()), e);
        } else {
            logger.error(String.format("Error from %s %s. %s", request.getMethod(), request.getUrl(), MessageUtils.getCompleteMessage(e)));
            logger.debug(String.format("Error from %s %s.", request.getMethod(), request.getUrl()), e);
        }
    }

    /**
     * Falls back to "No-Id" when the X-Request-Id header is missing or empty, or when reading it
     * throws. Success logging therefore never fails.
     */
    private String getRequestId(Response response) {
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
     * Supplies a fresh builder for each request. Callers reach it only through
     * `newRequestBuilderWithAgent`, so every request carries the User-Agent header.
     */
    protected abstract RequestBuilder newRequestBuilder();

    private RequestBuilder newRequestBuilderWithAgent() {
        return newRequestBuilder()
                .withHeader("User-Agent", userAgentInfo);
    }

    /**
     * Executes one request. The layers above inspect any status it emits as a Response. They retry
     * any error it emits unless it is a RejectedExecutionException, and an IllegalStateException
     * with the 401 message triggers one token renewal.
     */
    protected abstract Observable<Response> process(Request request);
}
