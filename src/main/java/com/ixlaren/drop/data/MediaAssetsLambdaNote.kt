package com.ixlaren.drop.data
