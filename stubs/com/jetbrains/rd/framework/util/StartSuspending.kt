// Stand-in for the rd protocol library: a call answered by the other side, awaited from a coroutine.
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.framework.RdCall

suspend fun <TReq, TRes> RdCall<TReq, TRes>.startSuspending(request: TReq): TRes = sync(request)
