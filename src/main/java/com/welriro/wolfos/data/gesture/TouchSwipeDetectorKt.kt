package com.welriro.wolfos.data.gesture
