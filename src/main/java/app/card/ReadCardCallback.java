/*
 * Handles the card server's reply to a read request and moves the reader's step forward or reports
 * a failed step. A success code stores the decoded card bean and advances stepIndex. Next comes an
 * optional check that the card number matches the expected one, and then the raw result object is
 * stored and a tip posted. The finally block runs after every path inside the try, early returns
 * included.
 */
package app.card;

import com.alibaba.fastjson.JSON;
import com.eslink.smitlibrary.entity.ReadCardResp;

import app.soldario.CardReaderManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class ReadCardCallback implements Callback {

    public final CardReaderManager reader;

    public ReadCardCallback(CardReaderManager reader) {
        this.reader = reader;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        // A network failure reports the step as failed with the parse-failure message.
        reader.postStepResult("0", "卡数据解析失败");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read before the try, so an IOException here skips the cardData check in the
        // finally block.
        String body = response.body().string();
        String failMsg = "卡数据解析失败";
        try {
            ReadCardResp resp = JSON.parseObject(body, ReadCardResp.class);
            // A null parse result returns without posting here, though the finally block still
            // runs.
            if (resp == null) {
                return;
            }
            // Only the code "100000" counts as success. Any other code passes the server's own
            // message on as the failure text.
            if (!"100000".equals(resp.getResponseCode())) {
                String serverMsg = resp.getMessage();
                reader.postStepResult("0", serverMsg);
                return;
            }
            reader.readCardBean = resp.getResult();
            // The step index is advanced before the card-number check, so a mismatch leaves it
            // advanced.
            reader.stepIndex++;
            // The check applies only when params exist and the flag is set. It fails on a null
            // bean, a blank card number, or a different number: expected "123" against "124" on
            // the card fails.
            if (reader.params != null
                    && reader.params.isCheckCardNoFlag()
                    && (reader.readCardBean == null
                            || CodecUtils.isBlank(reader.readCardBean.getCardNo())
                            || !reader.readCardBean.getCardNo()
                                    .equals(reader.params.getCardNo()))) {
                // Blank numbers become empty strings, so the message never shows "null".
                String paramCard = CodecUtils.isBlank(reader.params.getCardNo()) ? ""
                        : reader.params.getCardNo();
                String resultCard = (reader.readCardBean != null
                        && !CodecUtils.isBlank(reader.readCardBean.getCardNo()))
                        ? reader.readCardBean.getCardNo() : "";
                reader.postStepResult("0",
                        "系统卡号【" + paramCard + "】和卡上卡号【" + resultCard + "】不一致");
                return;
            }
            try {
                // The body is parsed a second time with org.json to keep the raw "result" object
                // alongside the bean.
                JSONObject root = new JSONObject(body);
                reader.resultJson = root.getJSONObject("result");
                reader.postStepTip("解析卡数据成功");
            } catch (Exception e) {
                e.printStackTrace();
                reader.postStepResult("0", "读卡数据解析失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Whatever the outcome, report a failure if no card data has been stored
            if (CodecUtils.isBlank(reader.cardData)) {
                reader.postStepResult("0", failMsg);
            }
        }
    }
}
