/*
 * Plain data holder filled field by field through setters, with nothing validated. Unset numbers
 * read as 0, flags as false, and strings and the tariff list as null until a parser sets them.
 * PlanInfoFragment reads these fields to choose the status text and which buttons to show, and
 * writes back the time left and tariff names after its own request.
 */
package unique.packagename.features.plans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One plan from the plans list reply. It travels to the plan detail screen as an intent extra,
 * so it is Serializable; the time left and tariff names are filled in later from the single-plan
 * reply.
 */
public class Plan implements Serializable {

	/**
	 * Kept fixed so a plan serialized into a bundle reads back after compatible changes. Every
	 * field added here must itself be Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private int mId;
	private String mName;
	private String mDescription;
	private boolean mPeriodic;
	private int mPeriodNumber;
	/**
	 * Shown in PlanInfoFragment through Money's currency format, together with the period length
	 * and the startup cost.
	 */
	private double mPeriodCost;
	private double mStartupCost;
	private boolean mActive;
	private boolean mAvailable;
	private String mExpiredDate;
	private int mDaysLeft;
	private String mTimeFormattedLeft;
	/**
	 * Declared as ArrayList, not List, so the field's type is Serializable. The getter hands out
	 * this same list, not a copy.
	 */
	private ArrayList<String> mNamesTariff;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public boolean isPeriodic() {
		return mPeriodic;
	}

	public void setPeriodic(boolean periodic) {
		mPeriodic = periodic;
	}

	/**
	 * Length of one billing period in days.
	 */
	public int getPeriodNumber() {
		return mPeriodNumber;
	}

	public void setPeriodNumber(int periodNumber) {
		mPeriodNumber = periodNumber;
	}

	public double getPeriodCost() {
		return mPeriodCost;
	}

	public void setPeriodCost(double periodCost) {
		mPeriodCost = periodCost;
	}

	public double getStartupCost() {
		return mStartupCost;
	}

	public void setStartupCost(double startupCost) {
		mStartupCost = startupCost;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isAvailable() {
		return mAvailable;
	}

	public void setAvailable(boolean available) {
		mAvailable = available;
	}

	public String getExpiredDate() {
		return mExpiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		mExpiredDate = expiredDate;
	}

	public int getDaysLeft() {
		return mDaysLeft;
	}

	public void setDaysLeft(int daysLeft) {
		mDaysLeft = daysLeft;
	}

	public String getTimeFormattedLeft() {
		return mTimeFormattedLeft;
	}

	public void setTimeFormattedLeft(String timeFormattedLeft) {
		mTimeFormattedLeft = timeFormattedLeft;
	}

	public ArrayList<String> getNamesTariff() {
		return mNamesTariff;
	}

	public void setNamesTariff(ArrayList<String> namesTariff) {
		mNamesTariff = namesTariff;
	}
}
