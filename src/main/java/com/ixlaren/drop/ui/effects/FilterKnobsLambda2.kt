package com.ixlaren.drop.ui.effects
