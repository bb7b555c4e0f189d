/*
 * Fills the bus and raftrData fields of a BaseRaftrFragment from two Providers kept since
 * construction or create. injectMembers assigns bus first and then raftrData, taking one value
 * from each provider per call. The static injectBus and injectRaftrData each write one field
 * directly, so either can be set with a given value without using the providers.
 */
package com.dorralia.raftr.base;

import com.squareup.otto.Bus;
import com.dorralia.raftr.storage.RaftrData;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseRaftrFragment_MembersInjector implements MembersInjector<BaseRaftrFragment> {
  private final Provider<Bus> busProvider;

  private final Provider<RaftrData> raftrDataProvider;

  public BaseRaftrFragment_MembersInjector(
      Provider<Bus> busProvider, Provider<RaftrData> raftrDataProvider) {
    this.busProvider = busProvider;
    this.raftrDataProvider = raftrDataProvider;
  }

  public static MembersInjector<BaseRaftrFragment> create(
      Provider<Bus> busProvider, Provider<RaftrData> raftrDataProvider) {
    return new BaseRaftrFragment_MembersInjector(busProvider, raftrDataProvider);
  }

  @Override
  public void injectMembers(BaseRaftrFragment instance) {
    injectBus(instance, busProvider.get());
    injectRaftrData(instance, raftrDataProvider.get());
  }

  public static void injectBus(BaseRaftrFragment instance, Bus bus) {
    instance.bus = bus;
  }

  public static void injectRaftrData(BaseRaftrFragment instance, RaftrData raftrData) {
    instance.raftrData = raftrData;
  }
}
