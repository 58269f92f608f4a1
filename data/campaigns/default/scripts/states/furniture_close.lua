-- Furniture state "close": the door closes once nobody is passing through it and lets the
-- character that closes it walk on. If people keep passing for half a second, it stays open.

local GIVE_UP_SECONDS = 0.5

function update(state, item, delta)
	local waited = item:getFloat("close_waited") + delta
	if item:canClose() or waited > GIVE_UP_SECONDS then
		if item:canClose() then
			item.open = false
			MapScreen():generateRendererCache(item.storyNum)
		end
		item:setFloat("close_waited", 0)
		item:notifyUsers("close")
		item:removeAllUsers("close")
		item:enterNextState()
	else
		item:setFloat("close_waited", waited)
	end
end
