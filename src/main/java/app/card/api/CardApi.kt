/*
 * Declares the Retrofit endpoints for the card flow: access grant, reading card content through
 * the server, write data after payment, and reporting the write result. Each method sends its
 * arguments as form-encoded POST fields named by @Field and returns a Deferred<CardResponseBean>
 * to await. Wire names such as "card_Conent", "trans_Code" and "maxallowload" are the keys the
 * server receives, so renaming them changes the request.
 */
package app.card.api

import com.solrelia.mixing.bean.CardResponseBean

import kotlinx.coroutines.Deferred

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface CardApi {
    @POST("grant/grantAccess")
    @FormUrlEncoded
    fun grantAccess(
        @Field("channel") channel: String,
        @Field("businessType") businessType: String,
        @Field("loginNo") loginNo: String,
        @Field("singleData") singleData: String,
        @Field("singleDateTime") singleDateTime: String,
        @Field("token") token: String,
        @Field("cusNo") cusNo: String,
        @Field("version") version: String
    ): Deferred<CardResponseBean>

    /**
     * CardProcessor.queryCardData calls this with channel "6" and transCode "2002", sending
     * data.data as card content and data.userId as card id.
     */
    @FormUrlEncoded
    @POST("card/readCardEnc")
    fun readCardEnc(
        @Field("channel") channel: String,
        @Field("houseNo") houseNo: String,
        @Field("itemCode") itemCode: String,
        @Field("trans_Code") transCode: String,
        @Field("fac_Code") facCode: String,
        @Field("card_Conent") cardContent: String,
        @Field("card_id") cardId: String,
        @Field("cusNo") cusNo: String,
        @Field("token") token: String,
        @Field("catoNo") catoNo: String): Deferred<CardResponseBean>

    /**
     * Amounts and counts travel as strings, so no number formatting happens here.
     */
    @FormUrlEncoded
    @POST("card/payWriteCardDec")
    fun payWriteCardDec(
        @Field("channel") channel: String,
        @Field("houseNo") houseNo: String,
        @Field("itemCode") itemCode: String,
        @Field("cardType") cardType: String,
        @Field("trans_Code") transCode: String,
        @Field("card_id") cardId: String,
        @Field("fac_Code") facCode: String,
        @Field("card_Conent") cardContent: String,
        @Field("payAmount") payAmount: String,
        @Field("cusNo") cusNo: String,
        @Field("token") token: String,
        @Field("orderSeqNo") orderSeqNo: String,
        @Field("payMoney") payMoney: String,
        @Field("totalPayAmount") totalPayAmount: String,
        @Field("totalPayTimes") totalPayTimes: String,
        @Field("maxallowload") maxAllowLoad: String,
        @Field("catoNo") catoNo: String
    ): Deferred<CardResponseBean>

    /**
     * Unlike the other card calls, this one sends no channel, houseNo, facCode or catoNo.
     */
    @FormUrlEncoded
    @POST("card/orderRWCardCallback")
    fun orderRWCardCallback(
        @Field("itemCode") itemCode: String,
        @Field("cardType") cardType: String,
        @Field("trans_Code") transCode: String,
        @Field("card_id") cardId: String,
        @Field("cusNo") cusNo: String,
        @Field("token") token: String,
        @Field("orderSeqNo") orderSeqNo: String,
        @Field("cardWriteFlag") cardWriteFlag: String
    ): Deferred<CardResponseBean>
}
