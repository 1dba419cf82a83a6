package it.elsavio.ecommerce.eprice.model;

import com.google.gson.annotations.SerializedName;

/**
 * A raw push. Its message is either parsed by Gson from the "ePriceMessage" JSON extra or built
 * through getInstance from the flat extras.
 */
public class PushMessage {

    /**
     * A new, empty message whose action is already set, ready to be filled from the flat extras.
     */
    public EPriceMessage getInstance() {
        EPriceMessage message = new EPriceMessage();
        message.action = new Action();
        return message;
    }

    public static class EPriceMessage {
        @SerializedName("text")
        String text;
        @SerializedName("action")
        Action action;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Action getAction() {
            return action;
        }
    }

    public static class Action {
        @SerializedName("type")
        String type;
        @SerializedName("param")
        String param;
        @SerializedName("idPickPay")
        String idPickPay;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getParam() {
            return param;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public String getIdPickPay() {
            return idPickPay;
        }
    }
}
