package org.codegist.crest.io.http;

import java.nio.charset.Charset;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpProtocolParams;
import org.codegist.common.lang.Disposable;
import org.codegist.crest.CRestConfig;
import org.codegist.crest.config.MethodType;

/**
 * Creates a HTTPClient based channel
 */
public final class HttpClientHttpChannelFactory implements HttpChannelFactory, Disposable {

    /**
     * PROPERTY : (key=as defined by this constant / type={@link HttpClient})
     * <p>A property that lets you provide your own already configured {@link org.apache.http.client.HttpClient}.</p>
     * <p> Ommit this config if you wish crest to use its own HTTPClient and to configure it through crest properties </p>
     */
    public static final String HTTP_CLIENT_PROP = HttpClientHttpChannelFactory.class.getName() + "#user-http-client";

    private final HttpClient client;

    /**
     * Constructor
     *
     * @param client A predefined {@link HttpClient}
     * @see org.codegist.crest.io.http.HttpClientHttpChannelFactory#HTTP_CLIENT_PROP
     */
    public HttpClientHttpChannelFactory(HttpClient client) {
        this.client = client;
    }

    /**
     * Constructor
     *
     * @param config CRest config
     */
    public HttpClientHttpChannelFactory(CRestConfig config) {
        this(HttpClientFactory.create(config, HttpClientHttpChannelFactory.class));
    }

    @Override
    public void dispose() {
        client.getConnectionManager().shutdown();
    }

    @Override
    protected void finalize() throws Throwable {
        try{
            dispose();
        }finally{
            super.finalize();
        }
    }

    @Override
    public HttpChannel open(MethodType methodType, String url, Charset charset) {
        HttpUriRequest method;
        switch (methodType) {
            case GET:
                method = new HttpGet(url);
                break;
            case POST:
                method = new HttpPost(url);
                break;
            case PUT:
                method = new HttpPut(url);
                break;
            case DELETE:
                method = new HttpDelete(url);
                break;
            case OPTIONS:
                method = new HttpOptions(url);
                break;
            case HEAD:
                method = new HttpHead(url);
                break;
            default:
                throw new IllegalArgumentException("Method " + methodType + " not supported");
        }
        HttpProtocolParams.setContentCharset(method.getParams(), charset.displayName());
        return new HttpClientHttpChannel(client, method);
    }
}
