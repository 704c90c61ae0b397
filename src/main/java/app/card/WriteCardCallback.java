/*
 * Handles the card server's reply to a write request. A success code stores the write data and
 * advances stepIndex. A network failure, an unreadable body or a null parse posts a fixed failure
 * message, and any other code posts the server's message.
 */
package app.card;

import com.alibaba.fastjson.JSON;
import com.eslink.smitlibrary.entity.WriteCardResp;

import app.soldario.CardReaderManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class WriteCardCallback implements Callback {

    public final CardReaderManager reader;

    public WriteCardCallback(CardReaderManager reader) {
        this.reader = reader;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        reader.postStepResult("0", "获取写卡数据失败");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body = response.body().string();
        try {
            WriteCardResp resp = JSON.parseObject(body, WriteCardResp.class);
            // An empty body parses to null and fails the step as a network failure does.
            if (resp != null) {
                if ("100000".equals(resp.getResponseCode())) {
                    reader.writeCardBean = resp.getResult();
                    // Only the success branch advances the step.
                    reader.stepIndex++;
                    reader.postStepTip("获取写卡数据成功");
                } else {
                    String serverMsg = resp.getMessage();
                    reader.postStepResult("0", serverMsg);
                }
            } else {
                reader.postStepResult("0", "获取写卡数据失败");
            }
        } catch (Exception e) {
            // Parse errors fail the step with the same message as a network failure.
            e.printStackTrace();
            reader.postStepResult("0", "获取写卡数据失败");
        }
    }
}
