package com.ixlaren.drop.ui.market;

/** Modals the detail screen can raise. */
public interface DetailSheet {}
