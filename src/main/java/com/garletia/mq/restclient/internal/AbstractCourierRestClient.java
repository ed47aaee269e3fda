/*
 * Implements a queue broker REST client's message operations on top of two abstract hooks,
 * newRequestBuilder and process, which subclasses supply to build and send HTTP requests. Each
 * operation builds a request with a User-Agent header and a Bearer token, runs it through
 * processWithRetry, and maps the response to message lists or id results, turning answers that are
 * not OK into errors. The OAuth token is fetched lazily with client credentials, cached in a
 * volatile field, and replaced under the instance lock when a 401 comes back. Server errors and
 * failed calls are retried with exponential back-off. A 401 triggers one token refresh and one
 * resend.
 */
package com.garletia.mq.restclient.internal;

import static com.google.common.net.HttpHeaders.AUTHORIZATION;
import static com.google.common.net.HttpHeaders.CONTENT_TYPE;
import static com.google.common.net.HttpHeaders.USER_AGENT;
import static com.garletia.mq.restclient.internal.ExceptionFactory.create;
import static com.garletia.mq.restclient.internal.RequestBuilder.Method.DELETE;
import static com.garletia.mq.restclient.internal.RequestBuilder.Method.GET;
import static com.garletia.mq.restclient.internal.RequestBuilder.Method.PATCH;
import static com.garletia.mq.restclient.internal.RequestBuilder.Method.POST;
import static com.garletia.mq.restclient.internal.RequestBuilder.Method.PUT;
import static java.lang.Integer.getInteger;
import static java.lang.String.format;
import static java.lang.System.getProperty;
import static rx.Observable.error;
import static rx.Observable.just;

import com.garletia.mq.restclient.api.AnypointMqMessage;
import com.garletia.mq.restclient.api.DestinationLocation;
import com.garletia.mq.restclient.api.DestinationLocationBuilder;
import com.garletia.mq.restclient.api.MessageIdResult;
import com.garletia.mq.restclient.impl.OAuthCredentials;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.observables.BlockingObservable;
import rx.schedulers.Schedulers;

public abstract class AbstractCourierRestClient implements CourierRestClient {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractCourierRestClient.class);
    /**
     * Put before the token in every Authorization header; the trailing space separates the scheme
     * from the token.
     */
    private static final String AUTHENTICATION_TOKEN_TYPE = "Bearer ";

    /**
     * Used by getTimeoutMillis when a caller gives no timeout; it is public and not final, so
     * assigning it changes the default for every instance.
     */
    public static long DEFAULT_TIMEOUT_MILLIS = 20000L;

    /**
     * Shared immutable empty list that receive returns when the broker answers 204.
     */
    private static final List<DefaultAnypointMqMessage> EMPTY_MESSAGES_LIST = Collections.emptyList();
    /**
     * Bounds how many times getAccessToken reads the token observable before it gives up and
     * throws.
     */
    private static final int MAX_GET_ACCESS_TOKEN_RETRIES = 5;
    /**
     * When polling for messages adds extra milliseconds to the http request timeout in order to avoid the race condition
     * between the request timeout and the poll timeout.
     */
    protected static final int EXTRA_RECEIVE_TIMEOUT = 2000;

    private final CourierUrlBuilder courierUrlBuilder;
    private final OAuthCredentials oAuthCredentials;
    /**
     * Never blank after construction, because the constructor puts Utils.getUserAgent() in place
     * of null or whitespace-only input.
     */
    private final String userAgentInfo;

    /**
     * Blocking view of the latest token request; resetAccessToken creates it and getAccessToken
     * reads it, both under the instance lock. If this is non-null while accessToken is null, a
     * refresh is pending.
     */
    private BlockingObservable<Response> observableAccessTokenResponse;
    /**
     * Volatile so the unlocked fast path in getAccessToken sees a token that another thread wrote
     * inside the lock.
     */
    private volatile String accessToken;
    private String defaultOrganizationId;
    private String defaultEnvironmentId;
    /**
     * Read once at class load; the default 5 gives each request up to six attempts, as counted in
     * processWithRetry.
     */
    private static final int MAX_RETRIES = getInteger("max.retries.failure.operation", 5);
    /**
     * Read at class load; a non-numeric property value makes Long.parseLong throw, and the class
     * then fails to initialize.
     */
    private static final long BACK_OFF_MULTIPLIER = Long.parseLong(getProperty("object.store.client.back.off.multiplier", "2"));
    /**
     * First back-off wait in milliseconds; with the defaults the waits between attempts are 1000,
     * 2000, 4000, 8000 and 16000 ms.
     */
    private static final long BACK_OFF_INITIAL_WAIT = Long.parseLong(getProperty("object.store.client.back.off.initial.wait", "1000"));

    public AbstractCourierRestClient(String courierApiUrl, OAuthCredentials oAuthCredentials, String userAgentInfo) {
        this.courierUrlBuilder = new CourierUrlBuilder(courierApiUrl);
        this.oAuthCredentials = oAuthCredentials;
        // Blank means null, empty or only whitespace; for example "  " falls back to the default
        // agent string.
        this.userAgentInfo = userAgentInfo != null && !userAgentInfo.trim().isEmpty() ? userAgentInfo : Utils.getUserAgent();
    }

    @Override
    public void init() {
        // Fetches the token eagerly, so bad credentials surface here rather than on the first
        // message call; this throws if every token attempt fails.
        ensureAccessToken();
    }

    @Override
    public void dispose() {
        // Does not do anything by default.
    }

    /**
     * Returns the {@param timeoutMillis} if it is not <code>null</code> or, if it is <code>null</code>, the
     * {@link #DEFAULT_TIMEOUT_MILLIS default timeout}
     */
    protected long getTimeoutMillis(Long timeoutMillis) {
        return timeoutMillis != null ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
    }

    /**
     * The defaults are filled from the token response. They stay null if that response had no
     * simple_client section. They are read under the lock that the token fetch holds while it
     * sets token and defaults, so a token already seen comes with its defaults.
     */
    public synchronized String getDefaultOrganizationId() {
        ensureAccessToken();
        return this.defaultOrganizationId;
    }

    public synchronized String getDefaultEnvironmentId() {
        ensureAccessToken();
        return this.defaultEnvironmentId;
    }

    /**
     * Cheap check of the volatile field; the locked path runs only while no token is cached.
     */
    protected void ensureAccessToken() {
        if (this.accessToken == null) {
            getAccessToken();
        }
    }

    public DestinationLocationBuilder getDefaultDestinationLocationBuilder() {
        // The first getter fetches the token if needed; if the token response had no simple_client
        // section, both ids in the builder are null.
        return new DestinationLocationBuilder().setOrganizationId(getDefaultOrganizationId()).setEnvironmentId(getDefaultEnvironmentId());
    }

    public static boolean ofType(Throwable e, Class<? extends Throwable> type) {
        // Returns false for a null throwable, so the helpers below reach withMessage only with a
        // non-null throwable.
        return e != null && type.isInstance(e);
    }

    public static boolean isTimeout(Throwable e) {
        return ofType(e, TimeoutException.class);
    }

    public static boolean withMessage(Throwable e, String message) {
        // Expects a non-null throwable because it calls getMessage directly; a null message yields
        // false. Matching is by substring, so "Remotely closed by peer" matches "Remotely closed".
        return e.getMessage() != null && e.getMessage().contains(message);
    }

    public static boolean isConnectionInterrupted(Throwable e) {
        return ofType(e, IOException.class) && withMessage(e, "Remotely closed");
    }

    public static boolean isConnectionRefused(Throwable e) {
        return ofType(e, ConnectException.class) && withMessage(e, "Connection refused");
    }

    @Override
    public Observable<List<DefaultAnypointMqMessage>> receive(DestinationLocation destinationLocation, int batchSize, long poolingTime, long lockTtl) {
        final RequestBuilder requestBuilder = newRequestBuilderWithAgent()
                .use(GET)
                .to(courierUrlBuilder.messages(destinationLocation));

        // A batch size of 1 or less sends no batchSize parameter.
        if (batchSize > 1) {
            requestBuilder.withQueryParam("batchSize", Integer.toString(batchSize));
        }
        // The broker may hold a long-poll request for up to poolingTime, so the HTTP timeout is
        // stretched by EXTRA_RECEIVE_TIMEOUT. For example, a poolingTime of 10000 gives a 12000 ms
        // request timeout. At 0 or less, neither value is set and the builder's own timeout
        // applies.
        if (poolingTime > 0) {
            requestBuilder.withQueryParam("poolingTime", Long.toString(poolingTime));
            requestBuilder.waitingUpTo(poolingTime + EXTRA_RECEIVE_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        // The lock TTL is sent only when positive.
        if (lockTtl > 0) {
            requestBuilder.withQueryParam("lockTtl", Long.toString(lockTtl));
        }

        // getAccessToken runs here, while the request is built, so this call may block on a token
        // fetch before the Observable is returned. After a 401, regenerateTokenAndRetry sets a
        // fresh header instead.
        requestBuilder.withHeader(AUTHORIZATION, AUTHENTICATION_TOKEN_TYPE + getAccessToken());

        final Request request = requestBuilder.build();

        return processWithRetry(request)
                .flatMap(new Func1<Response, Observable<List<DefaultAnypointMqMessage>>>() {
                    @Override
                    public Observable<List<DefaultAnypointMqMessage>> call(Response response) {
                        try {
                            // 204 is checked before isOk so that a bodiless No Content answer maps
                            // to the empty list and never reaches the JSON parser.
                            if (response.getStatusCode() == 204) {
                                return just(EMPTY_MESSAGES_LIST);
                            }
                            if (response.isOk()) {
                                return just(JsonUtils.courierRestMessagesFromJson(response.getBody()));
                            }
                            // Any other status becomes an error carrying the operation name and
                            // the friendlyMessage text; parse failures are wrapped the same way
                            // below.
                            return error(create("RECEIVE MESSAGES", response, friendlyMessage(response)));
                        } catch (Exception e) {
                            return error(create("RECEIVE MESSAGES", e));
                        }
                    }
                });
    }

    @Override
    public Observable<MessageIdResult> send(DestinationLocation destinationLocation, AnypointMqMessage message) {
        // PUT to the message URL keyed by the message's own id; oneResult parses the response body
        // as one MessageIdResult.
        return oneResult("SEND ONE MESSAGE", processWithRetry(newRequestBuilderWithAgent()
                .use(PUT)
                .to(courierUrlBuilder.message(destinationLocation, message.getId()))
                .withBody(JsonUtils.toJson(message))
                .withHeader(CONTENT_TYPE, "application/json")
                .withHeader(AUTHORIZATION, AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                .build()));
    }

    @Override
    public Observable<List<MessageIdResult>> send(DestinationLocation destinationLocation, List<AnypointMqMessage> messages) {
        // A batch send goes to the collection URL with the whole list as the JSON body;
        // manyResults parses the list of results.
        return manyResults("SEND MANY MESSAGES", processWithRetry(newRequestBuilderWithAgent()
                .use(PUT)
                .to(courierUrlBuilder.messages(destinationLocation))
                .withBody(JsonUtils.toJson(messages))
                .withHeader(CONTENT_TYPE, "application/json")
                .withHeader(AUTHORIZATION, AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                .build()));
    }

    @Override
    public Observable<MessageIdResult> ack(DestinationLocation destinationLocation, LockId lockId) {
        // Ack is a DELETE of the message resource, with the message id in the URL and the lock id
        // in a JSON body.
        return oneResult("ACK ONE MESSAGE", processWithRetry(newRequestBuilderWithAgent()
                .use(DELETE)
                .to(courierUrlBuilder.message(destinationLocation, lockId.getMessageId()))
                .withBody(JsonUtils.toJson("lockId", lockId.getLockId()))
                .withHeader(CONTENT_TYPE, "application/json")
                .withHeader(AUTHORIZATION, AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                .build()));
    }

    @Override
    public Observable<List<MessageIdResult>> ack(DestinationLocation destinationLocation, List<LockId> lockIds) {
        // A batch ack sends all LockIds as the body of a DELETE on the messages collection.
        return manyResults("ACK MANY MESSAGES", processWithRetry(newRequestBuilderWithAgent()
                .use(DELETE)
                .to(courierUrlBuilder.messages(destinationLocation))
                .withBody(JsonUtils.toJson(lockIds))
                .withHeader(CONTENT_TYPE, "application/json")
                .withHeader(AUTHORIZATION, AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                .build()));
    }

    @Override
    public Observable<MessageIdResult> nack(DestinationLocation destinationLocation, LockId lockId) {
        // Nack deletes the lock resource itself, addressed by message id and lock id in the URL,
        // so no body or Content-Type is sent.
        return oneResult("NOT-ACK ONE MESSAGE", processWithRetry(newRequestBuilderWithAgent()
                .use(DELETE)
                .to(courierUrlBuilder.lock(destinationLocation, lockId.getMessageId(), lockId.getLockId()))
                .withHeader(AUTHORIZATION, AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                .build()));
    }

    @Override
    public Observable<List<MessageIdResult>> nack(DestinationLocation destinationLocation, List<LockId> lockIds) {
        // A batch nack deletes on the locks collection with all LockIds as the body, while a batch
        // ack targets the messages collection.
        return manyResults("NOT-ACK MANY MESSAGES", processWithRetry(newRequestBuilderWithAgent()
                .use(DELETE)
                .to(courierUrlBuilder.locks(destinationLocation))
                .withBody(JsonUtils.toJson(lockIds))
                .withHeader(CONTENT_TYPE, "application/json")
                .withHeader(AUTHORIZATION, AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                .build()));
    }

    @Override
    public Observable<MessageIdResult> modifyTtl(DestinationLocation destinationLocation, NewTtl newTtl) {
        // PATCH on the lock resource; the TTL is turned into its decimal string, e.g. 30000
        // becomes "30000", before JsonUtils.toJson gets it under the key ttl.
        return oneResult("MODIFY TTL ONE MESSAGE", processWithRetry(newRequestBuilderWithAgent()
                .use(PATCH)
                .to(courierUrlBuilder.lock(destinationLocation, newTtl.getMessageId(), newTtl.getLockId()))
                .withBody(JsonUtils.toJson("ttl", Long.toString(newTtl.getTtl())))
                .withHeader(CONTENT_TYPE, "application/json")
                .withHeader(AUTHORIZATION, AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                .build()));
    }

    @Override
    public Observable<List<MessageIdResult>> modifyTtl(DestinationLocation destinationLocation, List<NewTtl> newTtls) {
        return manyResults("MODIFY TTL MANY MESSAGES", processWithRetry(newRequestBuilderWithAgent()
                .use(PATCH)
                .to(courierUrlBuilder.locks(destinationLocation))
                .withBody(JsonUtils.toJson(newTtls))
                .withHeader(CONTENT_TYPE, "application/json")
                .withHeader(AUTHORIZATION, AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                .build()));
    }

    /**
     * Synchronized, so only one reset at a time can build a token request; getAccessToken already
     * holds the lock when it calls here and simply reenters it.
     */
    private synchronized void resetAccessToken() {
        // A null token with an existing observable means an earlier reset has not been consumed
        // yet. A second 401 arriving meanwhile then reuses that pending request instead of issuing
        // another.
        if (accessToken == null && observableAccessTokenResponse != null) {
            // Access token reset already in progress
            return;
        }
        accessToken = null;
        // Only prepares the blocking observable; getAccessToken reads the response later through
        // first().
        observableAccessTokenResponse = process(createAuthRequest()).toBlocking();
    }

    private Request createAuthRequest() {
        // OAuth client-credentials form body; both values are URL-encoded in UTF-8, so characters
        // such as & or = in a secret cannot split the form fields.
        return newRequestBuilderWithAgent()
                .use(POST)
                .to(courierUrlBuilder.authorizeUrl())
                .withHeader(CONTENT_TYPE, "application/x-www-form-urlencoded")
                .withBody("client_id=" + URLEncoder.encode(oAuthCredentials.getClientId(), StandardCharsets.UTF_8) + "&client_secret=" + URLEncoder.encode(oAuthCredentials.getClientSecret(), StandardCharsets.UTF_8) + "&grant_type=client_credentials")
                .build();
    }

    public String getAccessToken() {
        // Fast path without the lock; it relies on accessToken being volatile.
        if (this.accessToken != null) {
            return this.accessToken;
        }
        Response accessTokenResponse = null;
        Exception lastException = null;

        // Checked again under the lock, because another thread may have stored a token while this
        // one waited.
        synchronized (this) {
            if (this.accessToken == null) {
                // On first use there is no token request yet, so one is created; after a reset,
                // the pending observable is reused.
                if (observableAccessTokenResponse == null) {
                    resetAccessToken();
                }

                // Retry the access token retrieval a limited number of times
                int accessTokenRetries = 0;
                // Each pass blocks on first(). An exception, a response that is not OK, or an OK
                // body without access_token leaves the token null and counts as one try, so at
                // most five passes are made.
                while (this.accessToken == null && accessTokenRetries < MAX_GET_ACCESS_TOKEN_RETRIES) {
                    // Cleared on each pass so that the final error reports only the last pass's
                    // response; if that pass threw, the response is null and friendlyMessage adds
                    // nothing.
                    accessTokenResponse = null;
                    try {
                        accessTokenResponse = observableAccessTokenResponse.first();
                    } catch (Exception e) {
                        lastException = e;
                    }
                    if (accessTokenResponse != null && accessTokenResponse.isOk()) {
                        parseAccessTokenResponse(accessTokenResponse);
                    }
                    accessTokenRetries++;
                }
            }
        }

        if (this.accessToken != null) {
            return this.accessToken;
        }
        // Reached only after every pass failed; the exception carries the last response, if any,
        // and the last exception caught across all passes.
        throw create("AUTHORIZE AGAINST BROKER", accessTokenResponse, "Can not login into broker. " + friendlyMessage(accessTokenResponse), lastException);
    }

    /**
     * Called with the instance lock held from getAccessToken, so the token and the defaults change
     * together.
     */
    private void parseAccessTokenResponse(Response accessTokenResponse) {
        final String body = accessTokenResponse.getBody();
        this.accessToken = JsonUtils.extractValueFromJson(body, "access_token");

        final Map<String, String> simpleClient = JsonUtils.extractMapValueFromJson(body, "simple_client");
        // The defaults are overwritten only when simple_client is present; otherwise earlier
        // values remain.
        if (simpleClient != null) {
            this.defaultOrganizationId = simpleClient.get("orgId");
            this.defaultEnvironmentId = simpleClient.get("envId");
        }
    }

    /**
     * Turns a response into text for error messages. 401 gives "NOT AUTHORISED", other statuses
     * give text such as "503 - Service Unavailable (body)", and null gives an empty string.
     */
    private String friendlyMessage(Response response) {
        if (response != null) {
            switch (response.getStatusCode()) {
                case 401:
                    return "NOT AUTHORISED";
                default:
                    return format("%d - %s (%s)", response.getStatusCode(), response.getStatusText(), response.getBody());
            }
        }
        return "";
    }

    private Observable<Response> processWithRetry(final Request request) {
        // A fresh back-off per request, because a BackOffExecution is stateful and each
        // nextBackOff call advances it.
        ExponentialBackOff exponentialBackOff = new ExponentialBackOff();
        exponentialBackOff.setMultiplier(BACK_OFF_MULTIPLIER);
        exponentialBackOff.setInitialInterval(BACK_OFF_INITIAL_WAIT);
        final BackOffExecution backOffExecution = exponentialBackOff.start();
        // remaining counts attempts, not retries: with MAX_RETRIES 5 it starts at 6, so the
        // request is sent at most six times.
        return internalProcessWithRetry(request, null, null, MAX_RETRIES + 1, backOffExecution);
    }

    private Observable<Response> internalProcessWithRetry(final Request request, final Response res, final Throwable throwable,
                                                          final int remaining, final BackOffExecution exponentialBackOff) {
        // Reached only when processWithRetry starts at zero or below, as with
        // max.retries.failure.operation set to -1, because getRetryObservable stops before it
        // would recurse with 0.
        if (remaining <= 0) {
            return getErrorResponse(res, throwable);
        }

        return internalProcess(request).flatMap(new Func1<Response, Observable<? extends Response>>() {
            @Override
            public Observable<? extends Response> call(Response response) {
                // Only 5xx responses are retried; 4xx and success answers pass through for the
                // result mappers to judge.
                if (response.getStatusCode() >= 500 && response.getStatusCode() <= 599) {
                    return getRetryObservable(request, response, exponentialBackOff, null, remaining - 1);
                } else {
                    return just(response);
                }
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<? extends Response>>() {
            @Override
            public Observable<? extends Response> call(Throwable th) {
                // Any error from internalProcess, including a failed token refresh, is retried the
                // same way as a 5xx.
                return getRetryObservable(request, null, exponentialBackOff, th, remaining - 1);
            }
        });
    }

    private Observable<Response> getErrorResponse(final Response res, final Throwable throwable) {
        // After the last 5xx, the final response itself is emitted, so callers see a failed status
        // rather than an exception.
        if (throwable != null) {
            logger.error("There was an error processing operation after {} retries", MAX_RETRIES, throwable);
            return error(throwable);
        }
        return just(res);
    }

    private Observable<? extends Response> getRetryObservable(final Request request, final Response response,
                                                              final BackOffExecution exponentialBackOff,
                                                              final Throwable throwable,
                                                              final int remaining) {
        // Stops at the last attempt, and at once on RejectedExecutionException, which an executor
        // throws when it refuses a task.
        if (remaining == 0 || (throwable instanceof RejectedExecutionException)) {
            return getErrorResponse(response, throwable);
        } else {
            // defer takes the back-off value when the retry is subscribed, so each retry advances
            // the shared execution once; the timer then delays the next attempt by that amount.
            return Observable.defer(new Func0<Observable<Response>>() {
                @Override
                public Observable<Response> call() {
                    final long nextBackOff = exponentialBackOff.nextBackOff();
                    logger.debug("There was an error processing operation retrying in {}ms, remaining attempts {}", nextBackOff, remaining, throwable);
                    return Observable.timer(nextBackOff, TimeUnit.MILLISECONDS).flatMap(new Func1<Long, Observable<? extends Response>>() {
                        @Override
                        public Observable<? extends Response> call(Long aLong) {
                            // Passes the already decremented count, so remaining drops by exactly
                            // one per attempt.
                            return internalProcessWithRetry(request, response, throwable, remaining, exponentialBackOff);
                        }
                    });
                }
            });
        }
    }

    private Observable<Response> internalProcess(final Request request) {
        // Adds 401 handling to process; a 401 is seen either as a response flagged unauthorized or
        // as the IllegalStateException matched by isUnauthorized.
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
                    // Other errors are logged at debug and rethrown so that
                    // internalProcessWithRetry can retry them.
                    logger.debug("An error occurred while processing request {}", request.toString(), throwable);
                    return error(throwable);
                }
            }
        });
    }

    private Observable<Response> regenerateTokenAndRetry(final Request request) {
        // Switches to a new thread because resetAccessToken and getAccessToken take the instance
        // lock and block on the token request; without the switch, that would happen on the thread
        // that delivered the 401 response.
        return just(null)
                .observeOn(Schedulers.newThread())
                .flatMap(new Func1<Object, Observable<Response>>() {
                    @Override
                    public Observable<Response> call(Object empty) {
                        // If another 401 has already reset the token, this returns early and the
                        // pending request is reused.
                        resetAccessToken();
                        // Rebuilds the original request through wrap with a fresh Authorization
                        // header. The resend goes straight to process, so a second 401 is not
                        // refreshed again here.
                        Request retryRequest = newRequestBuilderWithAgent()
                                .wrap(request)
                                .withHeader(AUTHORIZATION, AUTHENTICATION_TOKEN_TYPE + getAccessToken())
                                .build();
                        return process(retryRequest);
                    }
                });
    }

    private boolean isUnauthorized(Throwable throwable) {
        // Treats an IllegalStateException with this message text as a 401 as well; matching is by
        // substring of the message.
        return ofType(throwable, IllegalStateException.class)
                && withMessage(throwable, "401 response received, but no WWW-Authenticate header was present");
    }

    /**
     * Turns an OK response into one parsed MessageIdResult; any other status, or a parse failure,
     * becomes an error labelled with the operation name.
     */
    private Observable<MessageIdResult> oneResult(final String operation, Observable<Response> responseObservable) {
        return responseObservable.flatMap(new Func1<Response, Observable<MessageIdResult>>() {
            @Override
            public Observable<MessageIdResult> call(Response response) {
                try {
                    if (response.isOk()) {
                        return just(JsonUtils.messageIdResultFromJson(response.getBody()));
                    }
                    return error(create(operation, response, friendlyMessage(response)));
                } catch (Exception e) {
                    return error(create(operation, e));
                }
            }
        });
    }

    /**
     * Same as oneResult, except that it parses a list of results from the body.
     */
    private Observable<List<MessageIdResult>> manyResults(final String operation, Observable<Response> responseObservable) {
        return responseObservable.flatMap(new Func1<Response, Observable<List<MessageIdResult>>>() {
            @Override
            public Observable<List<MessageIdResult>> call(Response response) {
                try {
                    if (response.isOk()) {
                        return just(JsonUtils.messageIdResultsFromJson(response.getBody()));
                    }
                    return error(create(operation, response, friendlyMessage(response)));
                } catch (Exception e) {
                    return error(create(operation, e));
                }
            }
        });
    }

    protected void logProcessStart(Request request) {
        logger.debug("Sending {} request to {}", request.getMethod(), request.getUrl());
    }

    protected void logProcessSuccess(Request request, Response response) {
        // The request id comes from getRequestId, which never throws.
        logger.debug("Received response from {} {}. Request Id: {}", request.getMethod(), request.getUrl(), getRequestId(response));
    }

    protected void logProcessError(Request request, Throwable e) {
        // Timeouts are logged only at debug. The two connection cases log a short error plus the
        // stack trace at debug, and any other error logs its complete message as an error.
        if (AbstractCourierRestClient.isTimeout(e)) {
            logger.debug("Request timed out from {} {}.", request.getMethod(), request.getUrl());
        } else if (isConnectionInterrupted(e)) {
            logger.error(format("Connection unexpectedly closed from %s %s.", request.getMethod(), request.getUrl()));
            logger.debug(format("Connection unexpectedly closed from %s %s.", request.getMethod(), request.getUrl()), e);
        } else if (AbstractCourierRestClient.isConnectionRefused(e)) {
            logger.error(format("Can not connect to broker for %s %s.", request.getMethod(), request.getUrl()));
            logger.debug(format("Can not connect to broker for %s %s.", request.getMethod(), request.getUrl()), e);
        } else {
            logger.error(format("Error from %s %s. %s", request.getMethod(), request.getUrl(), MessageUtils.getCompleteMessage(e)));
            logger.debug(format("Error from %s %s.", request.getMethod(), request.getUrl()), e);
        }
    }

    /**
     * Falls back to "No-Id" when the header is missing or empty, or when reading it throws, for
     * example on a null response.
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

    private RequestBuilder newRequestBuilderWithAgent() {
        // Every request, the token request included, carries the User-Agent header.
        return newRequestBuilder().withHeader(USER_AGENT, userAgentInfo);
    }

    /**
     * Creates a new {@link RequestBuilder}
     */
    protected abstract RequestBuilder newRequestBuilder();

    /**
     * Sends an HTTP request.
     */
    protected abstract Observable<Response> process(Request request);

}
