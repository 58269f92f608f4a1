-- Furniture state "open": the door opens as soon as nobody stands in the doorway, and lets the
-- characters waiting for it walk on.

function update(state, item, delta)
	if item:canOpen() then
		item.open = true
		MapScreen():generateRendererCache(item.storyNum)
		item:notifyUsers("open")
		item:removeAllUsers("open")
		item:enterNextState()
	end
end
