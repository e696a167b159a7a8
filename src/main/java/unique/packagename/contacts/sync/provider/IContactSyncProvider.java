/*
 * Single entry point a sync adapter calls to run one contact sync step for an account.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public interface IContactSyncProvider {
    void contactSync(final Context context, final Account account, final Bundle extras, final SyncResult syncResult);
}
