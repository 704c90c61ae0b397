/*
 * Builds the card API client: createCardApi gets a Retrofit instance from createRetrofit, which
 * reads its base URL from the card.service.url system property (or a default), converts bodies
 * with Gson, adapts calls for coroutines and sends them through an OkHttp client from
 * newClientBuilder.
 */
package app.card.codec

import app.card.api.CardApi
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object CardServiceProvider {
    /**
     * 创建卡API
     */
    fun createCardApi(): CardApi {
        // Each call builds a new Retrofit and OkHttp client, so API instances share no
        // connections.
        return createRetrofit().create(CardApi::class.java)
    }

    /**
     * 创建客户端构造器
     */
    fun newClientBuilder(): OkHttpClient.Builder {
        // The 15-second callTimeout bounds the whole call, not just one phase.
        return OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .callTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
    }

    /**
     * 创建 Retrofit
     */
    fun createRetrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("card.service.url", "https://api.example/service/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(newClientBuilder().build())
            .build()
    }
}
