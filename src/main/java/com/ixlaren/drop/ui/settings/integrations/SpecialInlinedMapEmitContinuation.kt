package com.ixlaren.drop.ui.settings.integrations
