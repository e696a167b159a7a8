/*
 * Contract for balance sources. Listeners receive balances, errors and bonus lists, and check is
 * told whether it follows registration or a refresh, along with extra string parameters that each
 * implementation interprets.
 */
package unique.packagename.features.balance;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.features.balance.bonus.BonusItem;

public interface IBalanceHandler {
	public interface IBalanceListener {
		public void onBalance(Balance b);
		public void onError();
		public void onBonus(CopyOnWriteArrayList<BonusItem> bonusList);
	}
	void registerListener(IBalanceListener balanceListener);
	void unregisterListener(IBalanceListener balanceListener);

	public static enum OnAction {
		ON_REGISTRATION, REFRESH;
	}

	void check(Context context, OnAction onAction, String... params);

	Balance getCurrentBalance();
	CopyOnWriteArrayList<BonusItem> getBonusList();
}
