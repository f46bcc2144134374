/*
 * Runs one of two unrelated jobs, chosen by classId, which each constructor sets to match the
 * values it stores. With classId 0 it closes a cascading menu's next-level info and then opens the
 * chosen item's submenu if the item is enabled and has one. With any other classId it sets the
 * request method on a shared request and builds a zzky event from the client's fields, a URL
 * detail and a locale-tag list cached in a static field. It then attaches the event to the
 * RoomOpenHelper and passes that helper to the client's zze.
 */
package androidx.appcompat.view.menu;

import android.content.res.Resources;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;
import androidx.core.os.LocaleListPlatformWrapper;
import androidx.core.view.MenuHostHelper;
import androidx.datastore.core.AtomicInt;
import androidx.room.RoomOpenHelper;

import com.google.android.gms.common.internal.zzae;
import com.google.android.gms.internal.mlkit_vision_common.zzky;
import com.google.android.gms.internal.mlkit_vision_text_common.zzbk;
import com.google.android.gms.internal.mlkit_vision_text_common.zzce;
import com.google.android.gms.internal.mlkit_vision_text_common.zzov;
import com.google.android.gms.internal.mlkit_vision_text_common.zzst;
import com.google.android.gms.internal.mlkit_vision_text_common.zzuc;
import com.google.android.gms.internal.mlkit_vision_text_common.zzy;
import com.google.mlkit.common.sdkinternal.CommonUtils;

import java.util.Arrays;
import java.util.Locale;

import okhttp3.Request;

public final class CascadingMenuPopup$3$1 implements Runnable {
    /**
     * 0 comes from the menu constructor and 1 from the other; any nonzero value takes the default
     * branch.
     */
    public final int classId;
    /**
     * The four Object slots hold different types per classId, so the casts in run only hold if the
     * matching constructor filled them.
     */
    public final Object repeatOffset;
    public final Object val$menu;
    public final Object val$item;
    public final Object val$nextInfo;

    @Override
    public final void run() {
        String urlDetail;
        switch (this.classId) {
            case 0:
                // The AtomicInt's delegate must hold a CascadingMenuPopup, or this cast throws.
                CascadingMenuPopup cascadingMenuPopup = (CascadingMenuPopup) ((AtomicInt) this.repeatOffset).delegate;
                final MenuItemImpl menuItemImpl = (MenuItemImpl) this.val$item;
                CascadingMenuPopup$CascadingMenuInfo cascadingMenuInfo = (CascadingMenuPopup$CascadingMenuInfo) this.val$nextInfo;
                // A null nextInfo skips closing and goes straight to the submenu check.
                if (cascadingMenuInfo != null) {
                    // The flag is true only during the close call; if close throws, it stays true.
                    cascadingMenuPopup.mShouldCloseImmediately = true;
                    cascadingMenuInfo.menu.close(false);
                    cascadingMenuPopup.mShouldCloseImmediately = false;
                }
                // Items that are disabled or lack a submenu end the run with no further action.
                if (menuItemImpl.isEnabled() && menuItemImpl.hasSubMenu()) {
                    ((MenuBuilder) this.val$menu).performItemAction(menuItemImpl, null, 4);
                    return;
                }
                return;
            default:
                zzuc mlKitTextClient = (zzuc) this.val$nextInfo;
                RoomOpenHelper roomOpenHelper = (RoomOpenHelper) this.val$item;
                zzov requestMethod = (zzov) this.val$menu;
                String label = (String) this.repeatOffset;
                // The request is shared through roomOpenHelper.configuration, so setting its
                // method here changes it for every holder.
                Request request = (Request) roomOpenHelper.configuration;
                request.method = requestMethod;
                zzst urlInfo = (zzst) request.url;
                // A null URL info, or a zzd that zzy.zzb flags, records the fixed string "NA"
                // instead of zzd.
                if (urlInfo == null || zzy.zzb(urlInfo.zzd)) {
                    urlDetail = "NA";
                } else {
                    urlDetail = urlInfo.zzd;
                    zzae.checkNotNull(urlDetail);
                }
                zzky event = new zzky();
                event.zza = mlKitTextClient.zzc;
                event.zzb = mlKitTextClient.zzd;
                zzce localeTags;
                // Locking on zzuc.class lets only the first caller build the locale tags; later
                // runs reuse the static zza, so locale changes made after that are not picked up.
                synchronized (zzuc.class) {
                    localeTags = zzuc.zza;
                    if (localeTags == null) {
                        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
                        LocaleListCompat localeListCompat = new LocaleListCompat(new LocaleListPlatformWrapper(locales));
                        Object[] objArr = new Object[4];
                        int i = 0;
                        for (int i2 = 0; i2 < localeListCompat.mImpl.mLocaleList.size(); i2++) {
                            Locale locale = localeListCompat.mImpl.mLocaleList.get(i2);
                            MenuHostHelper menuHostHelper = CommonUtils.zza;
                            String languageTag = locale.toLanguageTag();
                            // getClass() throws a NullPointerException if toLanguageTag returned
                            // null.
                            languageTag.getClass();
                            int i3 = i + 1;
                            int length = objArr.length;
                            if (length < i3) {
                                // Capacity grows to length * 1.5 + 1, for example 4 + 2 + 1 = 7;
                                // if that is still short, it doubles the highest power of two at
                                // or below i3 - 1, for example i3 = 9 gives 8 * 2 = 16.
                                int i4 = length + (length >> 1) + 1;
                                if (i4 < i3) {
                                    i4 = Integer.highestOneBit(i3 - 1);
                                    i4 += i4;
                                }
                                // A negative size means the int overflowed, so it is clamped to
                                // Integer.MAX_VALUE.
                                if (i4 < 0) {
                                    i4 = Integer.MAX_VALUE;
                                }
                                objArr = Arrays.copyOf(objArr, i4);
                            }
                            objArr[i] = languageTag;
                            i = i3;
                        }
                        // Only the first i slots are filled; i is the number of locales read.
                        localeTags = zzbk.zzg(i, objArr);
                        zzuc.zza = localeTags;
                    }
                }
                event.zze = localeTags;
                event.zzh = Boolean.TRUE;
                event.zzd = (String) urlDetail;
                event.zzc = label;
                // A successful zzh_2 supplies the id from its result; otherwise the id comes from
                // zzf.getMlSdkInstanceId().
                event.zzf = mlKitTextClient.zzh_2.isSuccessful() ? (String) mlKitTextClient.zzh_2.getResult() : mlKitTextClient.zzf.getMlSdkInstanceId();
                event.zzj = 10;
                event.zzk = mlKitTextClient.zzj;
                // The event travels on roomOpenHelper.delegate, so it must be set before the
                // helper goes to zze.zza.
                roomOpenHelper.delegate = event;
                mlKitTextClient.zze.zza(roomOpenHelper);
                return;
        }
    }

    public CascadingMenuPopup$3$1(zzuc client, RoomOpenHelper roomOpenHelper, zzov requestMethod, String str) {
        this.classId = 1;
        this.val$nextInfo = client;
        this.val$item = roomOpenHelper;
        this.val$menu = requestMethod;
        this.repeatOffset = str;
    }

    public CascadingMenuPopup$3$1(AtomicInt atomicInt, CascadingMenuPopup$CascadingMenuInfo cascadingMenuInfo, MenuItemImpl menuItemImpl, MenuBuilder menuBuilder) {
        this.classId = 0;
        this.repeatOffset = atomicInt;
        this.val$nextInfo = cascadingMenuInfo;
        this.val$item = menuItemImpl;
        this.val$menu = menuBuilder;
    }
}
