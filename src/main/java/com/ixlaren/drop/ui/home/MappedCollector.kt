package com.ixlaren.drop.ui.home
