/*
 * Sends card data to a remote card server as form-encoded POST requests, one endpoint for reading
 * a card and one for writing. The OkHttp call is enqueued, and the reply or failure goes to the
 * caller's Callback on OkHttp's own threads. Each request builds a fresh client from one shared
 * builder.
 */
package app.card;

import com.eslink.smitlibrary.entity.ReadCardBean;
import com.eslink.smitlibrary.entity.ReadWriteParams;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CardHttpClient {

    /**
     * Read once at class load from the card.server.url system property, so setting the property
     * later does not change the URLs.
     */
    private static final String BASE_URL    = System.getProperty("card.server.url", "https://cardserver.example/cardserverweb/dll");
    private static final String READ_CARD_URL  = BASE_URL + "/api/readCard";
    private static final String WRITE_CARD_URL = BASE_URL + "/api/writeCard";

    /**
     * Public and shared, so any change another class makes to this builder applies to every later
     * request. Connection failures are not retried, so a failed connect reaches onFailure after at
     * most the 60-second connect timeout.
     */
    public static OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false);

    /**
     * Combines card fields from the read result with order and price fields from the parameters
     * into one form body.
     */
    public static void writeCard(ReadCardBean card, ReadWriteParams params, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("data",        card.getCardInfo())
                .add("flag",        params.getDllType())
                .add("priceInfo",   params.getPriceInfo())
                .add("cardNo",      card.getCardNo())
                .add("orderAmount", params.getOrderAmount())
                .add("orderCnt",    params.getOrderCnt())
                .add("orderTotal",  params.getOrderTotal())
                .build();

        Request request = new Request.Builder()
                .url(WRITE_CARD_URL)
                .post(body)
                .build();

        OkHttpClient client = clientBuilder.build();
        // Returns at once; the result arrives asynchronously on the callback.
        client.newCall(request).enqueue(callback);
    }

    /**
     * Sends only the raw card data and the type flag.
     */
    public static void readCard(String data, String dllType, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("data", data)
                .add("flag", dllType)
                .build();

        Request request = new Request.Builder()
                .url(READ_CARD_URL)
                .post(body)
                .build();

        OkHttpClient client = clientBuilder.build();
        client.newCall(request).enqueue(callback);
    }
}
