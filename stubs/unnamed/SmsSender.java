package unnamed;

/**
 * Stand-in for the SMS billing service, which is not part of this project. It only stores the
 * message and reports every send as failed, so no purchase is ever paid.
 */
public final class SmsSender {
    private String number;
    private String text;

    public void setMessage(String number, String text) {
        this.number = number;
        this.text = text;
    }

    public boolean send() {
        System.out.println("SmsSender stand-in: not sent to " + number + ": " + text);
        return false;
    }
}
