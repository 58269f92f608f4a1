-- Script of the projects (key "Project").

-- The bonus a client pays is this share of the contract's payment.
local BONUS_SHARE = 0.2

local function draw(probability)
	return math.random(100) <= probability
end

-- A contract delivered on time and at its minimum quality is work done well: the client then pays
-- the bonus and sends the gift by their chances (the company counts them; fewer come later) and
-- says so in its comment.
function submitProject(project)
	local company = project:getCompany()
	if project:hasDeadline() and project:hasDeadlinePassed() then
		project:setClientComment(T("PROJECT_CLIENT_COMMENT_LATE"))
	elseif project:hasMinimumQuality() and not project:isMinimumQualityReached() then
		project:setClientComment(T("PROJECT_CLIENT_COMMENT_LOW_QUALITY"))
	else
		project:setClientComment(T("PROJECT_CLIENT_COMMENT_GOOD"))
		if draw(project:getInt("bonus_probability")) then
			project:setBonusPayment(math.floor(project:getPayment() * BONUS_SHARE))
			company:setInt("bonus_count", company:getInt("bonus_count") + 1)
		end
		if draw(project:getInt("gift_probability")) then
			project:setBoolean("gift_received", true)
			company:setInt("gift_count", company:getInt("gift_count") + 1)
		end
	end
end
