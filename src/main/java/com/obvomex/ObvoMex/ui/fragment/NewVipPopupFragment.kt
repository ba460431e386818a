package com.obvomex.ObvoMex.ui.fragment

/** The VIP popup shown while the client has new subscriptions on; it offers the same plan. */
class NewVipPopupFragment : BecomeVIPFragment()
