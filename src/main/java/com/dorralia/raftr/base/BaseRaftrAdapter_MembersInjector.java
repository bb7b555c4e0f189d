/*
 * Fills the bus and raftrData fields of a BaseRaftrAdapter from two Providers kept since
 * construction or create. injectMembers sets bus first, then raftrData, taking a fresh value from
 * each provider every time it is called. The two static inject methods assign one field each, so
 * either field can also be set directly with a supplied value.
 */
package com.dorralia.raftr.base;

import com.squareup.otto.Bus;
import com.dorralia.raftr.storage.RaftrData;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseRaftrAdapter_MembersInjector implements MembersInjector<BaseRaftrAdapter> {
  private final Provider<Bus> busProvider;

  private final Provider<RaftrData> raftrDataProvider;

  public BaseRaftrAdapter_MembersInjector(
      Provider<Bus> busProvider, Provider<RaftrData> raftrDataProvider) {
    this.busProvider = busProvider;
    this.raftrDataProvider = raftrDataProvider;
  }

  public static MembersInjector<BaseRaftrAdapter> create(
      Provider<Bus> busProvider, Provider<RaftrData> raftrDataProvider) {
    return new BaseRaftrAdapter_MembersInjector(busProvider, raftrDataProvider);
  }

  @Override
  public void injectMembers(BaseRaftrAdapter instance) {
    injectBus(instance, busProvider.get());
    injectRaftrData(instance, raftrDataProvider.get());
  }

  public static void injectBus(BaseRaftrAdapter instance, Bus bus) {
    instance.bus = bus;
  }

  public static void injectRaftrData(BaseRaftrAdapter instance, RaftrData raftrData) {
    instance.raftrData = raftrData;
  }
}
