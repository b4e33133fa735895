/*
 * Serializable transaction outcome that P24.getPaymentResult reads back from the result Intent.
 * isOk and getStatusMessage are derived from the status and both tolerate a null status.
 */
package pl.allelin.p24lib;

import java.io.Serializable;

public class P24PaymentResult implements Serializable {

	/**
	 * A fixed serial version keeps results readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private P24PaymentResultStatus status;
	private String sessionId;
	private int orderId;
	private long orderIdFull;
	private int amount;
	private String currency;

	public P24PaymentResult() {
		super();
	}

	public int getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public int getOrderId() {
		return orderId;
	}

	public long getOrderIdFull() {
		return orderIdFull;
	}

	public String getSessionId() {
		return sessionId;
	}

	public P24PaymentResultStatus getStatus() {
		return status;
	}

	public String getStatusMessage() {
		// A null status gives an empty message instead of throwing.
		return status != null ? status.description : "";
	}

	public boolean isOk() {
		// Calling equals on the constant means a null status returns false rather than throwing.
		return P24PaymentResultStatus.OK.equals(status);
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public void setOrderIdFull(long orderIdFull) {
		this.orderIdFull = orderIdFull;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setStatus(P24PaymentResultStatus status) {
		this.status = status;
	}

}
