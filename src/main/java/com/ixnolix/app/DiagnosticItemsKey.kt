package com.ixnolix.app
