/*
 * Fills the raftrData field of a BaseActivity with a RaftrData taken from a Provider. The static
 * create factory and the constructor both just keep the provider, and injectMembers passes the
 * provider's value to the static injectRaftrData, which writes the field directly.
 */
package com.dorralia.raftr.base;

import com.dorralia.raftr.storage.RaftrData;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<RaftrData> raftrDataProvider;

  public BaseActivity_MembersInjector(Provider<RaftrData> raftrDataProvider) {
    this.raftrDataProvider = raftrDataProvider;
  }

  public static MembersInjector<BaseActivity> create(Provider<RaftrData> raftrDataProvider) {
    return new BaseActivity_MembersInjector(raftrDataProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // The provider is asked again on every call, so whether instances share one RaftrData depends
    // on how the provider is scoped.
    injectRaftrData(instance, raftrDataProvider.get());
  }

  public static void injectRaftrData(BaseActivity instance, RaftrData raftrData) {
    instance.raftrData = raftrData;
  }
}
