package com.welriro.wolfos.ui.root

/**
 * Returns whatever start returns and can only be called from a coroutine.
 */
private suspend fun startVerification(verificationViewModel: VerificationViewModel) = 
    verificationViewModel.start()
