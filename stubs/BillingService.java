/**
 * Stand-in for the operator's billing service, which is not part of this project and is not
 * rebuilt. It charges nothing and answers every request unpaid, so no paid feature is ever given
 * by it.
 */
public class BillingService {
    /**
     * The service the game asks; TextUtil.pay goes through it.
     */
    static BillingService service = new BillingService();

    /**
     * Answers whether feature f was paid for: never.
     */
    public boolean pay(int feature) {
        return false;
    }
}
